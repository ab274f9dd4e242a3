package com.syrorio.srv.ejb;

import com.syrorio.jbroker.api.PortableServer.POA;
import com.syrorio.jbroker.api.security.CSIv2.SecurityCurrent;
import com.syrorio.jbroker.api.security.CipherSuite;
import com.syrorio.jbroker.api.security.QualityOfProtection;
import com.syrorio.orb.util.AgoOrbSingleton;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.srv.api.AgiDatabase;
import com.syrorio.srv.api.AgiEJBContainer;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.api.AgiTransactionContext;
import com.syrorio.srv.api.AgoEjbContainerStats;
import com.syrorio.srv.api.AgoEjbJarStats;
import com.syrorio.srv.ejb2.csiv2.AgoCsiv2Info;
import com.syrorio.srv.resources.AgUserManager;
import com.syrorio.srv.trans.AgoTransactionContext;

import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.ejb.EJBHome;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.naming.spi.NamingManager;
import javax.rmi.CORBA.Tie;
import javax.transaction.Transaction;

import org.omg.CORBA.Any;
import org.omg.CORBA.ORB;
import org.omg.CORBA.Policy;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.IdAssignmentPolicyValue;
import org.omg.PortableServer.LifespanPolicyValue;
import org.omg.PortableServer.Servant;

/**
 * Holds the bean homes of one database, their POAs and naming bindings, plus container-wide and
 * per-jar statistics.
 */
public class 	AgoEJBContainer
extends 			Object
implements		AgiEJBContainer
{
        protected AgiHttpd						m_server;
        protected AgiDatabase					m_database;
        protected AgUserManager					m_userManager;
        protected String						m_name;
        protected Vector						m_homes;
	protected boolean                       m_enabled;
	protected Hashtable                     m_transactions;
	protected AgoStatistics					m_stats;
	protected Hashtable						m_jarStats;
	protected Current						m_current;
	protected POA							m_rootPOA;
	/**
	 * Shared by every container and created lazily by the first add or remove.
	 */
	protected static Context				m_ctx = null;
	protected static AgoRsrcMgr				m_IC = EJBRsrc.getIC();
	private Policy							m_otsPolicy;


	/**
	 * AgoEJBContainer constructor
	 */
	public AgoEJBContainer(AgiHttpd server, AgiDatabase database, AgUserManager userManager, String name)
	{
		super();

		m_server     = server;
		m_database = database;
		m_userManager = userManager;
		m_name       = name;
		m_homes      = new Vector();
		m_transactions = new Hashtable();
		m_enabled    = true;
		m_stats      = new AgoStatistics(m_name,
			"Statistics for EJB container " + m_name,
			AgoEjbContainerStats.getDescriptor());
		m_jarStats	 = new Hashtable();
	}

	/**
	 * This method returns the server object.
	 */
	public AgiHttpd getServer()	{ return  m_server;	}

	/**
	 * This method returns the context object.
	 */
	public Context getInitialContext()	{ return  m_ctx;	}

	/**
	 * This method returns the database object.
	 */
	public AgiDatabase getDatabase()	{ return  m_database;	}

	/**
	 * Adds a home environment in the container
	 */
	public synchronized void addHomeObject(String homeName, EJBHome newHome)
		throws RemoteException
	{
		// This cast sits outside the try, so a home of another type throws ClassCastException to
		// the caller instead of being caught below.
		AgoEJBHome home = (AgoEJBHome)newHome;
		try
		{
			//-----------------------------------------------------------
			// Get the bean info
			//-----------------------------------------------------------
			AgoEJBBeanInfo beanInfo = home.getInfo();

			ORB orb			= AgoOrbSingleton.getOrbSingleton().getOrb();

			//------------------------------------
			// cache root POA and current..
			//-----------------------------------------------------------
			if (null == m_rootPOA)
				m_rootPOA	= (POA)orb.resolve_initial_references("RootPOA");
			if (null == m_current)
				m_current	= (org.omg.PortableServer.Current)
								orb.resolve_initial_references("POACurrent");
			home.m_current	= m_current;

			//-----------------------------------------------------
			// Get the security and OTS policies for the bean POA
			//-----------------------------------------------------
			Policy secPolicy = (Policy)getSecurityPolicy(home.getInfo());
			Policy otsPolicy = getOTSPolicy();	
			// Plain concatenation with no separator added. Two homes with the same database and
			// JNDI name get the same POA name, and create_POA then fails into the catch-all below.
			String beanPOAName = "sssw/"+m_database.getName()
								+beanInfo.getJNDIName();
			org.omg.PortableServer.POA      homePOA;

			//-----------------------------------------------------------
			// Create the POA for the bean (all POA's are TRANSIENT)
			//-----------------------------------------------------------
			if (secPolicy == null)
				homePOA = m_rootPOA.create_POA(
					beanPOAName,
					m_rootPOA.the_POAManager(),
					new org.omg.CORBA.Policy[] 
					{
						m_rootPOA.create_id_assignment_policy (
							IdAssignmentPolicyValue.SYSTEM_ID),
						m_rootPOA.create_lifespan_policy(
							LifespanPolicyValue.TRANSIENT),
						otsPolicy
					});
			else
				homePOA = m_rootPOA.create_POA(
					beanPOAName,
					m_rootPOA.the_POAManager(),
					new org.omg.CORBA.Policy[] 
					{
						m_rootPOA.create_id_assignment_policy (
							IdAssignmentPolicyValue.SYSTEM_ID),
						m_rootPOA.create_lifespan_policy(
							LifespanPolicyValue.TRANSIENT),
						otsPolicy,
						secPolicy 
					});
			//-----------------------------------------------------------
			// Activate the POA for the bean
			//-----------------------------------------------------------
			homePOA.the_POAManager().activate();

			//-----------------------------------------------------------
			// Save the bean POA name
			//-----------------------------------------------------------
			home.m_beanPOAName = home.getInfo().getJNDIName();

			//-----------------------------------------------------------
			// Instantiate the home Tie and set its target
			//-----------------------------------------------------------
			Tie tie = (Tie)home.m_homePOATieClass.newInstance();
			tie.setTarget(home);

			//-----------------------------------------------------------
			//  Now create the home object reference
			//  a. get the RMI Tie class servant
			//  b. get the _all_interfaces getServant
			//  c. call the home POA to create the object reference
			//-----------------------------------------------------------
			Servant homeServant    = (Servant)tie;

			// With SYSTEM_ID the POA chooses the object id. The servant is then activated under
			// the id read back from this reference.
			home.m_ejbHome = (EJBHome)homePOA.create_reference(
						homeServant._all_interfaces(null, null)[0]);

			//----------------------------------------------------------
			//  Save the POA used to create the home object in case we
			//  need to destroy it later.
			//----------------------------------------------------------
			home.m_homePOA = homePOA;
			//-----------------------------------------------------------
			//  Activate the home servant under the id of the reference
			//  created above.
			//-----------------------------------------------------------
			org.omg.PortableServer.POA homePOARef = home.m_homePOA;
			byte homeObjId[] = homePOARef.reference_to_id((org.omg.CORBA.Object) home.m_ejbHome);
			homePOARef.activate_object_with_id(homeObjId, homeServant);

			//-----------------------------------------------------------
			// Publish the bean home in its naming context	
			//-----------------------------------------------------------
			if (null == m_ctx)
			{
				// An installed builder decides the context. Otherwise the container's own URL
				// package prefix is used.
				if (NamingManager.hasInitialContextFactoryBuilder())
					m_ctx = new InitialContext();
				else
				{
					Hashtable env = new Hashtable();
					env.put(Context.URL_PKG_PREFIXES, "com.syrorio.srv.jndi");
					m_ctx = new InitialContext(env);
				}
			}
			// Throws NameAlreadyBoundException if the name is taken. By then the POA and servant
			// are already active, but the home is not added to m_homes and no statistics change.
			m_ctx.bind(homeName, home.m_ejbHome);

			//-----------------------------------------------------------
			// Add the home
			//-----------------------------------------------------------
			m_homes.addElement(home);
			home.initHomeSpecific();
			m_stats.inc(AgoEjbContainerStats.EJBHOME_CREATE);
			m_stats.inc(AgoEjbContainerStats.EJBHOME_ACTIVE);
			String jarFileName = beanInfo.getJarFileName();
			AgoStatistics stats = (AgoStatistics)m_jarStats.get(jarFileName);
			// Per-jar statistics are created when the first home from that jar is added.
			if( null == stats )
			{
				stats = new AgoStatistics(jarFileName,
						"Statistics for EJB Jar " + jarFileName,
						AgoEjbJarStats.getDescriptor());
				m_jarStats.put(jarFileName, stats);
			}
			stats.inc(AgoEjbJarStats.EJBHOME_CREATE);
			stats.inc(AgoEjbJarStats.EJBHOME_ACTIVE);
		}
		catch(NameAlreadyBoundException ex)
		{
			AgoEJBBeanInfo beanInfo = home.getInfo();
			String jarFileName = beanInfo.getJarFileName();
			//-----------------------------------------------------
			// Home object is already bound; report it
			//-----------------------------------------------------
			System.err.println(EJBRsrc.getIC().buildMessage(
				59,
				jarFileName,
				homeName));
			ex.printStackTrace();
		}
		catch(Exception ex)
		{
			//-----------------------------------------------------------
			// Catch-all, the home is not deployed: tell the caller
			//-----------------------------------------------------------
			throw new RemoteException(homeName, ex);
		}
	}

	/**
	 * Determine the OTS Policy - the policy value is
	 * always 3.
	 *
	 */
	public Policy getOTSPolicy()
		throws Exception
	{
		// Built once per container and reused for every home POA.
		if (m_otsPolicy == null)
		{
			ORB orb			= AgoOrbSingleton.getOrbSingleton().getOrb();
	        Any otsPolicy   = orb.create_any ();
	        otsPolicy.insert_short ((short)3);
	        m_otsPolicy     = orb.create_policy (56,otsPolicy);
		}
		return m_otsPolicy;
	}

        /**
	 * Removes a home environment from the container.
         * The homeName is the name of the homebinding.
	 */
	public synchronized void removeHomeObject(String homeName, EJBHome home)
		throws RemoteException
	{
		// A null or empty name does nothing, and the statistics do not change either.
		if (homeName != null && homeName.length() > 0)
		{
			Thread     myThread = Thread.currentThread();

			// Unbinding and POA destruction run under the bean's class loader. The finally block
			// restores the original loader even when an exception is thrown.
			ClassLoader originalLoader = myThread.getContextClassLoader();
			myThread.setContextClassLoader(
				((AgoEJBHome)home).getClassLoader());
			try
			{
				if (null == m_ctx)
				{
					if (NamingManager.hasInitialContextFactoryBuilder())
						m_ctx = new InitialContext();
					else
					{
						Hashtable env = new Hashtable();
						env.put(Context.URL_PKG_PREFIXES, "com.syrorio.srv.jndi");
						m_ctx = new InitialContext(env);
					}
				}
				// If unbind throws NamingException, the home stays in m_homes and its POA is kept,
				// yet the statistics below are still updated.
				m_ctx.unbind(homeName);
				m_homes.removeElement(home);
				org.omg.PortableServer.POA homePOA	= ((AgoEJBHome)home).m_homePOA;
				// The root POA is never destroyed; when the home uses it, the bean POA is
				// destroyed instead. Both destroy calls etherealize the objects and wait for
				// pending requests.
				if(!homePOA.equals(m_rootPOA))
				{
					homePOA.destroy(true, true);
				}
				else
				{
					org.omg.PortableServer.POA beanPOA = ((AgoEJBHome)home).m_beanPOA;
					beanPOA.destroy(true, true);
				}

			}
			catch(NamingException x)
			{
				x.printStackTrace();
			}
			finally
			{
				myThread.setContextClassLoader(originalLoader);
			}
			m_stats.inc(AgoEjbContainerStats.EJBHOME_REMOVE);
			m_stats.dec(AgoEjbContainerStats.EJBHOME_ACTIVE);
			if( home instanceof AgoEJBHome)
			{
				AgoEJBHome agHome = (AgoEJBHome)home;
				AgoEJBBeanInfo beanInfo = agHome.getInfo();
				String jarFileName = beanInfo.getJarFileName();
				AgoStatistics stats = (AgoStatistics)m_jarStats.get(jarFileName);
				if( null != stats )
				{
					stats.inc(AgoEjbJarStats.EJBHOME_REMOVE);
					stats.dec(AgoEjbJarStats.EJBHOME_ACTIVE);
				}

			}
		}
	}


        /**
	 * Shutdown the container
	 */
	public synchronized void shutdown()
		throws NamingException, RemoteException
	{
		//-----------------------------------------------------------
	        // Remove all the home objects				        
		//-----------------------------------------------------------
		int homesSize =  m_homes.size();
		// removeHomeObject shrinks m_homes, so each pass reads index 0. The loop runs exactly the
		// original number of times.
		for(int i = 0; i < homesSize; i++)
		{
			AgoEJBHome home = (AgoEJBHome)m_homes.elementAt(i);
			// Unbinding uses the bean name, whatever name was passed to addHomeObject.
			String homeName = home.getInfo().getBeanName();

			//----------------------------------------------------
		        // Remove the home from our internal table             
			//----------------------------------------------------
			removeHomeObject(homeName,home);
				
			//----------------------------------------------------
			// Patch up the for loop
			//----------------------------------------------------
			i--;
			homesSize--;
		}
	}

        /**
	 * Enumerates the home objects
	 */
	public Enumeration enumerateHomeObjects()
	{
		// Enumerates the live vector, which adds and removes change.
		return m_homes.elements();
	}

        /**
	 * Enables/disables the container
	 *
	 * @return boolean : was container previously enabled or disabled
	 */
	public synchronized boolean enable(boolean doEnable)
	{
		boolean wasEnabled = m_enabled;
		m_enabled = doEnable;
		return wasEnabled;
	}

	/*
	 * Returns a TransactionContext for a given transaction 
	 * @return AgiTransactionContext
	 * @param  javax.transaction.Transaction
	 */

	public AgiTransactionContext getTransactionContext(Transaction trans)
	{
		// A null transaction has no context.
		if (null != trans)
			return (AgiTransactionContext)m_transactions.get(trans);
		return null;
	}
	/*
	 * Creates a TransactionContext for a given transaction 
	 * and registers it as a synchronization on it
	 *
	 * @param   javax.transaction.Transaction
	 */
	public void createTransactionContext(javax.transaction.Transaction tran)
			throws RemoteException
	{
		// Created even for a null transaction, but then neither stored nor registered.
		AgiTransactionContext tctx = new AgoTransactionContext(tran, this);

		if (null != tran)
		{
			// The entry is added before registration and stays in the map if registration throws.
			m_transactions.put(tran, tctx);
			try
			{
				tran.registerSynchronization(tctx);
			}
			catch(Exception x)
			{
				throw new RemoteException(m_IC.getString(20), x);
			}
		}
	}

	/**
	 * Removed a transaction when the transaction completes
	 *
	 * @param   javax.transaction.Transaction
	 */
	public void removeTransaction(javax.transaction.Transaction tran)
	{
		if (null != tran)
			m_transactions.remove(tran);
	}

	/**
	 * Return the container statistics
	 */
	public AgiStatistics getEjbContainerStatistics()
	{
		return m_stats;
	}
        
	/**
	 * Return the Jar statistics
	 */
	public AgiStatistics getEjbJarStatistics( String jarFileName )
	{
		// Returns null for a jar with no homes added.
		return (AgiStatistics)m_jarStats.get(jarFileName);
	}

	/**
	 * Returns a security policy for a given info object
	 */
	public Object getSecurityPolicy(Object info)
		throws Exception
	{
		AgoOrbSingleton orbS = AgoOrbSingleton.getOrbSingleton();
		CipherSuite[] suites = null;
		int[] cipherSuites = ((AgoEJBBeanInfo)info).getCipherSuites();
		// A bean with no cipher suites gets the no-protection suites, and the last AgoCsiv2Info
		// argument records that none were declared.
		if (cipherSuites == null)
		{

      	        	suites = QualityOfProtection.NO_PROTECTION.getCipherSuites();
		}
		else
			suites = orbS.buildCipherSuites(cipherSuites);

		SecurityCurrent securityCurrent = orbS.getSecurityCurrent();
		
	    // Client authentication is required only when the server demands it and EJB 1.1 security
	    // compatibility mode is off.
	    boolean requiredAuth = m_server.getClientReqAuth() && !m_server.isEjb11SecCompatibleModeOn();
		
		return m_server.getSecurityPolicy(new AgoCsiv2Info(m_server, securityCurrent, 
						suites, requiredAuth, cipherSuites != null));

	}

	/**
	 * Returns the user manager for this container.
	 */
	public AgUserManager getUserManager()	{ return  m_userManager;	}

	/**
	 * Returns the agent debug level
	 */
	public int debugLevel()			{ return  m_server.getAgentDebug();}

}
