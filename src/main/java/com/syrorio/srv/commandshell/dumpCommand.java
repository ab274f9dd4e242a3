/*
 * Implements the shell's dump command, which prints diagnostics to standard output for EJB homes
 * or for a named connection pool, chosen by the second token. For ejb it walks every web base and
 * checks the EJB 2.0 homes and then the older homes against a case-insensitive suffix of each JNDI
 * name. For pool it tries three pool registries in turn and reports from the first that knows the
 * name.
 */
package com.syrorio.srv.commandshell;

import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.connector.AgConnectionManager;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.dbpool.AgConnectionSet;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.dbpool.AgJDBCPoolSystemManager;
import com.syrorio.srv.ejb.AgoEJBBeanInfo;
import com.syrorio.srv.ejb.AgoEJBContainer;
import com.syrorio.srv.ejb.AgoEJBHome;
import com.syrorio.srv.ejb2.base.AgiLocalHome;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import java.util.ArrayList;
import java.util.Enumeration;

class dumpCommand implements AgiCommand
{
	public void execute(String[] args)
	{
		// args[0] is the word dump itself, because the shell passes every token of the line; with
		// no subcommand or an unknown one, nothing is printed.
		if (args.length > 1)
		{
			if (args[1].equals("ejb"))
			{
				dumpEJB(args);
			}
			else if (args[1].equals("pool"))
			{
				dumpPool(args);
			}
		}
	}


	/**
	* Dump information about the beans whose JNDI name ends with the given name.
	*/
	private void dumpEJB(String[] args)
	{
		// A third token is required, so dump ejb Account gives beanName Account.
		if (args.length < 3)
		{
			dp("!! must specify the fully qualified name of the j2ee object");
			return;
		}

		String beanName = args[2];
		// Both this and each JNDI name are lower-cased, so MyApp/Account matches account.
		String objName = beanName.toLowerCase();
		try
		{
			Enumeration enumWb = AgWebbaseMgr.getWebbaseMgr().getWebmaster().enumerateNames();
			if (enumWb == null)
			{
				dp("!! Error: no web bases");
				return;
			}

			// Set by a match in any web base, so the not-found message appears only when no home
			// at all matched.
			boolean bFound = false;
			while (enumWb.hasMoreElements())
			{
				String dbName = (String)enumWb.nextElement();
				AmbryWebbase wb = AgWebbaseMgr.lookup(dbName);

				// first get the bean info for an ejb2.0 beanInfo
				AgoEJB2Container ejb2Cont = (AgoEJB2Container)wb.getEJB2Container();
				ArrayList al = ejb2Cont.enumerateHomes();
				for (int idx=0; idx < al.size(); idx++)
				{
					AgoHome home = (AgoHome)al.get(idx);
					AgoRemoteLocalBeanInfo info = (AgoRemoteLocalBeanInfo)home.getBeanInfo();

					// now check the incoming name and see if this is right
					if (home instanceof AgiLocalHome)
					{
						String jndiName = info.getLocalJNDIName();
						if (jndiName != null)
						{
							String test = jndiName.toLowerCase();
							// endsWith lets one suffix match several beans, for example count
							// matches both Account and Discount, and each match is dumped.
							if (test.endsWith(objName))
							{
								dp("==> Dumping Information for Local bean: " + jndiName);
								info.dump(System.out);
								bFound = true;
								dp("");
							}
						}
					}
					else
					{
						String jndiName = info.getRemoteJNDIName();
						if (jndiName != null)
						{
							String test = jndiName.toLowerCase();
							if (test.endsWith(objName))
							{
								dp("==> Dumping Information for Remote bean: " + jndiName);
								info.dump(System.out);
								bFound = true;
								dp("");
							}
						}
					}
				}

				// now get the pre EJB2.0 beans
				AgoEJBContainer ejbCont = (AgoEJBContainer)wb.getEJBContainer();
				Enumeration enumHomes = ejbCont.enumerateHomeObjects();
				while (enumHomes.hasMoreElements())
				{
					AgoEJBHome home = (AgoEJBHome)enumHomes.nextElement();
					AgoEJBBeanInfo info = home.getInfo();
					String jndiName = info.getJNDIName();
					if (jndiName != null)
					{
						String test = jndiName.toLowerCase();
						if (test.endsWith(objName))
						{
							dp("==> Dumping Information for pre EJB2.0 bean: " + jndiName);
							info.dump(System.out, 999);
							bFound = true;
							dp("");
						}
					}
				}
			}
			if (!bFound)
			{
				dp("!! Could not find bean with jndi name ending in " + beanName);
			}
		}
		catch (Exception e)
		{
			// Any exception ends the whole walk after printing a stack trace, and the not-found
			// message is then not printed.
			e.printStackTrace();
		}
	}

	private void dumpPool(String[] args)
	{	   	   
		if (args.length < 3)
		{
		  dp("Connection pool name is not specified.");
		  return;
		}

    String name = args[2];
    
    // try Jdbc pool management
  	AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase(name);  	
  	if(null != webbase) {     
    	AgConnectionSet cs = (AgConnectionSet) webbase.getConnectionSet();
    	cs.dumpConnections(System.out);
    	return;
  	}
  	
  	// try Jdbc2 pool management
  	AgDataSource ds = (AgDataSource)AgJDBCPoolSystemManager.getJDBCPoolSystemManager().lookupFactory(name);
  	if(null != ds) {  	  
  	  ds.reportResources(System.out);
  	  return;
  	}
  	
  	// try Connector pool management
  	AgConnectionManager cm = (AgConnectionManager)AgConnectorPoolSystemManager.getConnectorPoolSystemManager().lookupFactory(name);
  	if(null != cm) {
  	  cm.reportResources(System.out);
  	  return;
  	}  	
  	  
  	// Pool not found
  	dp("Connection pool "+name+" is not found.");   
	}

	public String getName()
	{
		// The trailing spaces pad the name so that the help lines built from it line up in a
		// column.
		return "dump           ";
	}

	public String getHelp(String[] args)
	{
		return getName() + " - dump information about server objects";
	}

	public String getExtendedHelp(String[] args)
	{
		// dot adds a blank line between the ejb and pool examples.
		String dot = "\n";
		String val = getHelp(args);
		val += "\nThis can be used to display detailed information about various server objects."
				+ "\n  To display information about EJB ending with specified name use the following command:"
				+ "\n    dump ejb EJBName"+ dot
        + "\n  To display information about connection pool use the following command:"
        + "\n    dump pool poolName";
        	
		return val;
	}

	/**
	* Some private methods that help with responses.
	*/
	private void dp(String m)
	{
		System.out.println(m);
	}
}
