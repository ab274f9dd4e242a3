package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgNameParser;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.compctx.AgResourceReferences;
import com.syrorio.srv.compctx.AgoResourceEnvRefInfo;
import com.syrorio.srv.compctx.AgoResourceRefInfo;

import javax.naming.Name;
import javax.naming.NamingException;

//-------------------------------------------------------------------------
// Class:    AppEnvMetaDataConverter 
//-------------------------------------------------------------------------
public class AppEnvMetaDataConverter 
{
	//-------------------------------------------------------------------------
	// processEnvironmentMeta
	//-------------------------------------------------------------------------
	
	/**
	* Builds the environment context metadata from the environment entries,
	* EJB references, EJB local references, resource references and resource
	* environment references of the deployment metadata. Each entry carries
	* Name, Type and Value.
	*/
	
	public static AgMetaData processEnvironmentMeta(AgiHttpd iServer,
													AgMetaData iDeploy)
	throws AgoUnrecoverableSystemException
	{
		// One parser serves every section; the number of components in an entry name decides
		// whether the entry sits directly under the root or inside nested contexts.
		AgNameParser	nameParser	= new AgNameParser();
		AgMetaData		rootMeta	= new AgMetaData("Application Environment AgMetaData");		
		String			entries		= null;
		AgMetaData		meta		= null;
		String			name;
		String			className;
		Object			value;
		// The parent application name is passed into every resource reference info built below.
		String			application = (String)iDeploy.getProperty("J2EEParentName");

		//-- Plain Environment Entries
		meta = iDeploy.findChild("EJBEnvironment", null, null);
		// Each section is optional; a missing section adds nothing to the environment.
		if (meta != null)
		{
			// This label becomes the metadata type of every node built for this section, including
			// intermediate contexts.
			entries = "Application Environment Entry";
			
			// Parse out the information
			MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(meta.getFirstChild(), 
																			null);
			while (enumMeta.hasMoreElements())
			{
				AgMetaData entryMeta = (AgMetaData)enumMeta.nextElement();

				// Pull the properties
				name = entryMeta.getStringValue("Name");
				className = entryMeta.getStringValue("Type");
				value = entryMeta.getProperty("Value");
				
				// Construct a child
				// Parse the entry name
				try
				{
					// A name that fails to parse is reported and skipped; the remaining entries
					// are still processed.
					Name envName = nameParser.parse(name);
					
					//-- If no context then just add entry
					if(envName.size() == 1)
					{
						AgMetaData rcMeta = new AgMetaData(entries);
						rcMeta.setProperty("Name", name);
						rcMeta.setProperty("ClassName", className);
						rcMeta.setProperty("Value", value);
						rootMeta.addChild(rcMeta);
					}
					//-- First determine whether entry is to be added to
					//-- existing metadata context
					else 
					{
						// A multi-part name is first merged into a context already created by an
						// earlier entry with the same first component, so "a/b" and "a/c" share
						// one "a" context. Only when no such context exists is a new chain built.
						if(!addEntryToExistingMetaContext(envName, className, value, 
															entries, rootMeta))
						{
							//-- Did not add to existing meta context
							//-- therefore create a new one
							rootMeta.addChild(addEntryToNewMetaContext(envName, className, 
																		value, entries));
						}
					}
				}
				catch(NamingException ne)
				{
					System.out.println("!!!!!! Error parsing name: " + name);
					Thread.dumpStack();
				}
			}
		}

		//-- EJB References
		meta = iDeploy.findChild("EJBRefs", null, null);
		if (meta != null)
		{
			entries = "EJB References";
			
			// Parse out the information
			MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(meta.getFirstChild(), 
																			null);
			while (enumMeta.hasMoreElements())
			{
				AgMetaData entryMeta = (AgMetaData)enumMeta.nextElement();

				// Pull the properties
				name = entryMeta.getStringValue("Name");
				
				// The class name is fixed for every EJB reference; the entry's own Type is not
				// read.
				className = "javax.ejb.EJBHome";
				// A missing link stays null, because only String values are converted below.
				value     = entryMeta.getProperty("EJBLink"); //Get existing string link
				
				//-- A value already in CORBA name form is left intact; a plain
				//-- ejb name is converted to a CORBA name URL
				if  (value instanceof String) value = convertToCorbanameUrl((String) value, iServer);
				
				// Construct a child
				// Parse the entry name
				try
				{
					Name envName = nameParser.parse(name);
					
					//-- If no context then just add entry
					if(envName.size() == 1)
					{
						AgMetaData rcMeta = new AgMetaData(entries);
						rcMeta.setProperty("Name", name);
						rcMeta.setProperty("ClassName", className);
						rcMeta.setProperty("Value", value);
						rootMeta.addChild(rcMeta);
					}
					//-- First determine whether entry is to be added to
					//-- existing metadata context
					else 
					{
						if(!addEntryToExistingMetaContext(envName, className, value, 
															entries, rootMeta))
						{
							//-- Did not add to existing meta context
							//-- therefore create a new one
							rootMeta.addChild(addEntryToNewMetaContext(envName, className, 
																		value, entries));
						}
					}
				}
				catch(NamingException ne)
				{
					System.out.println("!!!!!! Error parsing name: " + name);
					Thread.dumpStack();
				}
			}
		}
		
		//-- EJB Local References
		meta = iDeploy.findChild("EJBLocalRefs", null, null);
		if (null != meta)
		{
			entries = "EJB Local References";
			
			// Parse out the information
			MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(meta.getFirstChild(), 
																			null);
			while (enumMeta.hasMoreElements())
			{
				AgMetaData entryMeta = (AgMetaData)enumMeta.nextElement();
				
				// Pull the properties
				name = entryMeta.getStringValue("Name");
				
				className = "javax.ejb.EJBLocalHome";
				
				// Unlike remote references, the local link is stored exactly as read, without
				// CORBA name conversion.
				value     = entryMeta.getProperty("EJBLink");
				
				// Construct a child
				// Parse the entry name
				try
				{
					Name envName = nameParser.parse(name);
					
					//-- If no context then just add entry
					if(envName.size() == 1)
					{
						AgMetaData rcMeta = new AgMetaData(entries);
						rcMeta.setProperty("Name", name);
						rcMeta.setProperty("ClassName", className);
						rcMeta.setProperty("Value", value);
						rootMeta.addChild(rcMeta);
					}
					//-- First determine whether entry is to be added to
					//-- existing metadata context
					else 
					{
						if(!addEntryToExistingMetaContext(envName, className, value, 
															entries, rootMeta))
						{
							//-- Did not add to existing meta context
							//-- therefore create a new one
							rootMeta.addChild(addEntryToNewMetaContext(envName, className, 
																		value, entries));
						}
					}
				}
				catch(NamingException ne)
				{
					System.out.println("!!!!!! Error parsing name: " + name);
					Thread.dumpStack();
				}
			}
		}
		
		//-- Resource References
		meta = iDeploy.findChild("J2EEResRefs", null, null);
		if (meta != null)
		{
			entries = "J2EE Resource Reference";
			
			// Parse out the information
			MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(meta.getFirstChild(), 
																			null);
			while (enumMeta.hasMoreElements())
			{
				AgMetaData entryMeta = (AgMetaData)enumMeta.nextElement();

				// Pull the properties
				AgoResourceRefInfo info = getResourceReferenceInfo(entryMeta, application);
				name = entryMeta.getStringValue("Name", null);
				className = entryMeta.getStringValue("Type", null);
				
				// Construct a child
				// Parse the entry name
				try
				{
					Name envName = nameParser.parse(name);
					
					//-- If no context then just add entry
					if(envName.size() == 1)
					{
						AgMetaData rcMeta = new AgMetaData(entries);
						rcMeta.setProperty("Name", name);
						rcMeta.setProperty("ClassName", className);
						// The value is the resolved info object rather than a raw string.
						rcMeta.setProperty("Value", info);
						rootMeta.addChild(rcMeta);
					}
					//-- First determine whether entry is to be added to
					//-- existing metadata context
					else 
					{
						if(!addEntryToExistingMetaContext(envName, className, info, 
															entries, rootMeta))
						{
							//-- Did not add to existing meta context
							//-- therefore create a new one
							rootMeta.addChild(addEntryToNewMetaContext(envName, className, 
																		info, entries));
						}
					}
				}
				catch(NamingException ne)
				{
					System.out.println("!!!!!! Error parsing name: " + name);
					Thread.dumpStack();
				}
			}
		}
		
		//-- Resource Environment References
		meta = iDeploy.findChild("J2EEResEnvRefs", null, null);
		if (meta != null)
		{
			entries = "J2EE Resource Environment Reference";
			
			// Parse out the information
			MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(meta.getFirstChild(), 
																			null);
			while (enumMeta.hasMoreElements())
			{
				AgMetaData entryMeta = (AgMetaData)enumMeta.nextElement();

				// Pull the properties
				AgoResourceEnvRefInfo info = getResourceEnvReferenceInfo(entryMeta);
				name = entryMeta.getStringValue("Name", null);
				className = entryMeta.getStringValue("Type", null);
				
				// Construct a child
				// Parse the entry name
				try
				{
					Name envName = nameParser.parse(name);
					
					//-- If no context then just add entry
					if(envName.size() == 1)
					{
						AgMetaData rcMeta = new AgMetaData(entries);
						rcMeta.setProperty("Name", name);
						rcMeta.setProperty("ClassName", className);
						rcMeta.setProperty("Value", info);
						rootMeta.addChild(rcMeta);
					}
					//-- First determine whether entry is to be added to
					//-- existing metadata context
					else 
					{
						if(!addEntryToExistingMetaContext(envName, className, info, 
															entries, rootMeta))
						{
							//-- Did not add to existing meta context
							//-- therefore create a new one
							rootMeta.addChild(addEntryToNewMetaContext(envName, className, 
																		info, entries));
						}
					}
				}
				catch(NamingException ne)
				{
					System.out.println("!!!!!! Error parsing name: " + name);
					Thread.dumpStack();
				}
			}
		}

		// Environment settings
		rootMeta.setProperty("Name", "env");
		// The root becomes the "env" context only after all children are attached. Its ClassName
		// matches the one given to every nested context.
		rootMeta.setProperty("ClassName", "com.syrorio.srv.jndi.EJBEnvCtx");
		rootMeta.setProperty("Description", "EJB Environment Context");
		return rootMeta;
	}
	
	/** Convert a JNDI name to a CORBA Name URL */
	public static String convertToCorbanameUrl(String jndiName, AgiHttpd server)
	{
		// Example: host "h", name service port 900 and "ejb/Acct" give
		// "corbaname:iiop:h:900#ejb/Acct". An empty name gives just the server part with no "#".
		// Names already starting with "corbaname:" or "sssw:" are returned unchanged.
		if(StringMisc.isEmpty(jndiName))
			return "corbaname:iiop:" + server.getHost() + ":" + server.getNameServicePort();
		else if(jndiName.startsWith("corbaname:") || jndiName.startsWith("sssw:"))
			return jndiName;
		else
			return "corbaname:iiop:" + server.getHost() + ":" + 
					server.getNameServicePort() + "#" + jndiName;
	}
	
	/** Creates a resource reference info object from the metadata. */
	private static AgoResourceRefInfo getResourceReferenceInfo(AgMetaData meta,
																String iApplication)
	throws AgoUnrecoverableSystemException
	{
		int 		auth;
		int			scope;
		String		className;
		Object		resURL = null;
		boolean 	boolAuth;
		boolean 	sharable;
		String		resRefType = null;
		
		// -1 marks a missing authorization setting, which is rejected below. A missing sharing
		// scope defaults to 0, which means sharable.
		auth = meta.getIntValue("J2EEResAuth", -1);
		scope = meta.getIntValue("J2EEResSharingScope", 0);
		className = meta.getStringValue("Type", null);

		if (auth == -1)
		{
			throw new AgoUnrecoverableSystemException(JndiRsrc.getIC().getString(44));
		}
		if (null == className)
		{
			throw new AgoUnrecoverableSystemException(JndiRsrc.getIC().getString(45));
		}
		// A DataSource normally comes from the DataSource property. Without one it falls back to
		// jndi-name and is treated as a connector.
		if ("javax.sql.DataSource".equals(className))
		{
			resURL = meta.getProperty("DataSource");
			
			if (null != resURL)
			{
				String jndiName = (String)resURL;
				int	index = jndiName.lastIndexOf("/JDBC/");
				if (index != -1)
				{
					resURL=jndiName.substring(index + "/JDBC/".length());
				}
			}
			
			if (null == resURL)
			{
				resURL = meta.getProperty("jndi-name");
				// If neither DataSource nor jndi-name is present, the reference is rejected.
				if (null == resURL)
				{
					throw new AgoUnrecoverableSystemException(JndiRsrc.getIC().getString(46));
				}
				String jndiName = (String)resURL;
				int	index = jndiName.lastIndexOf("/EIS/");
				// A connector jndi-name must contain "/EIS/", otherwise an exception is thrown.
				if (index == -1)
				{
					throw new AgoUnrecoverableSystemException(JndiRsrc.getIC().getString(47));
				}
				// Example: "/EIS/acct" yields "acct".
				resURL=jndiName.substring(index + "/EIS/".length());
				resRefType = "*CONNECTOR*";
			}
			else 
			{
				resRefType = "javax.sql.DataSource";
			}
		}
		else if ("javax.mail.Session".equals(className))
		{
			// A mail session or URL reference without its property gets a null resource URL;
			// nothing here rejects it.
			resURL = meta.getProperty("J2EEResMailProps");
			resRefType ="javax.mail.Session"; 
		} 
		else if ("java.net.URL".equals(className))
		{
			resURL = meta.getProperty("URL");
			resRefType = "java.net.URL";
		} 
		else if ("javax.jms.QueueConnectionFactory".equals(className))
		{
			resRefType = "javax.jms.QueueConnectionFactory";
			resURL = meta.getProperty("jndi-name");
		}
		else if ("javax.jms.TopicConnectionFactory".equals(className))
		{
			resURL = meta.getProperty("jndi-name");
			resRefType = "javax.jms.TopicConnectionFactory";
		}
		else
		{
			// Any other type is treated as a connector and needs a jndi-name containing "/EIS/".
			String jndiName = (String)meta.getProperty("jndi-name");
			int	index = (jndiName == null) ? -1 : jndiName.lastIndexOf("/EIS/");
			if (index == -1)
			{
				throw new AgoUnrecoverableSystemException(JndiRsrc.getIC().getString(47));
			}
			resURL=jndiName.substring(index + "/EIS/".length());
			resRefType = "*CONNECTOR*";
		}
		
		// Only an auth value of 0 sets the flag, and only scope 0 marks the resource sharable; any
		// other value, e.g. 1, gives false.
		boolAuth = (auth == 0);
		sharable = (scope == 0);
		
		return new AgoResourceRefInfo(
			resURL,
			resRefType,
			boolAuth,
			sharable,
			iApplication);
	}

	/** Creates a resource environment reference info object from the metadata. */
	private static AgoResourceEnvRefInfo getResourceEnvReferenceInfo(AgMetaData meta)
	throws AgoUnrecoverableSystemException
	{
		String type = meta.getStringValue("Type", null);
		String jndiName = meta.getStringValue("jndi-name", null);

		return new AgoResourceEnvRefInfo(jndiName, type);
	}
	
	/** Processes the resource reference meta data and returns a list
	of the resources. */
	public static AgResourceReferences processResourceRefMeta(AgMetaData	iDeploy)
	throws AgoUnrecoverableSystemException
	{
		// Returns null, not an empty list, when there is no deployment metadata or no resource
		// references section; callers must check for null.
		if(iDeploy == null)
		{
			return null;
		}
			
		AgMetaData meta = iDeploy.findChild("J2EEResRefs", null, null);
		if(meta == null)
		{
			return null;
		}
		
		String application = (String)iDeploy.getProperty("J2EEParentName");
		AgResourceReferences resRefs = new AgResourceReferences();

		// Parse out the information
		MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(meta.getFirstChild(), 
																		null);
		while (enumMeta.hasMoreElements())
		{
			AgoResourceRefInfo info;
			AgMetaData entryMeta = (AgMetaData)enumMeta.nextElement();
			// The first invalid entry throws, and the references collected so far are discarded.
			info = getResourceReferenceInfo(entryMeta, application);
			resRefs.addReference(info);
		}

		return resRefs;
	}

	//-------------------------------------------------------------------------------
	// addEntryToExistingMetaContext
	//-------------------------------------------------------------------------
	
	/**
	* The following method first determines whether an entry should be added to 
	* an existing metadata context, and if so adds the entry.
	*/
	
	private static boolean addEntryToExistingMetaContext(Name envName, String className, 
														Object value, String entries, 
														AgMetaData rootMeta)
	{
		boolean bFound = false;
		
		//-- First determine if meta context exists below rootMeta for the entry
		AgMetaData metaNode = rootMeta.findChild(null, "Description", envName.get(0));
		if(metaNode != null)
		{
			//-- Meta context exists, determine how much
			//-- Descend into the tree attempting to match entry
			bFound = true;
			
			int idx;
			// Components 1 to size-2 are contexts and the last one is the leaf. Descent stops at
			// the first missing context. Example: with a/b existing, the name a/b/c/d descends to
			// b, the next loop creates c, and d is added under it.
			for(idx=1; idx<envName.size()-1; idx++)
			{
				AgMetaData metaChild = metaNode.findChild(null, "Description", envName.get(idx));
				if(metaChild != null)
				{
					metaNode = metaChild;
				}
				else
				{
					break;
				}
			}

			//-- Create additional context if necessary
			for(; idx<envName.size()-1; idx++)
			{
				AgMetaData rcMeta = new AgMetaData(entries);
				rcMeta.setProperty("Name", envName.get(idx));
				rcMeta.setProperty("Description", envName.get(idx));
				rcMeta.setProperty("ClassName", "com.syrorio.srv.jndi.EJBEnvCtx");
				metaNode.addChild(rcMeta);
				metaNode = rcMeta;
			}
			//-- Finally add the entry
			AgMetaData rcMeta = new AgMetaData(entries);
			rcMeta.setProperty("Name", envName.get(envName.size() - 1));
			rcMeta.setProperty("ClassName", className);
			rcMeta.setProperty("Value", value);
			metaNode.addChild(rcMeta);
		}
		
		return bFound;
	}

	//-------------------------------------------------------------------------------
	// AddEntryToNewMetaContext
	//-------------------------------------------------------------------------
	
	/**
	* The following method is used to create new context in the metadata.
	*/
	
	private static AgMetaData addEntryToNewMetaContext(Name envName, String className, 
													Object value, String entries)
	{
		// This is called only for names of two or more components. It builds the whole chain
		// detached from the root and returns its top context. Example: a/b/c gives context a,
		// context b and leaf c. Contexts get Description as well as Name, so later entries can
		// find them.
		AgMetaData rootMeta = new AgMetaData(entries);
		rootMeta.setProperty("Name", envName.get(0));
		rootMeta.setProperty("Description", envName.get(0));
		rootMeta.setProperty("ClassName", "com.syrorio.srv.jndi.EJBEnvCtx");
		
		AgMetaData rcMeta = rootMeta;
		
		int idx;
		for(idx=1; idx<envName.size()-1; idx++)
		{
			AgMetaData rcNew = new AgMetaData(entries);
			rcNew.setProperty("Name", envName.get(idx));
			rcNew.setProperty("Description", envName.get(idx));
			rcNew.setProperty("ClassName", "com.syrorio.srv.jndi.EJBEnvCtx");
			rcMeta.addChild(rcNew);
			rcMeta = rcNew;
		}
		
		AgMetaData rcEntry = new AgMetaData(entries);
		rcEntry.setProperty("Name", envName.get(envName.size() - 1));
		rcEntry.setProperty("ClassName", className);
		rcEntry.setProperty("Value", value);
		rcMeta.addChild(rcEntry);
		
		return rootMeta;
	}
}
