package com.syrorio.srv.connector;

import com.syrorio.srv.admin.AgoConnectionPool;
import com.syrorio.srv.rm.AgiRMCFFactory;
import com.syrorio.srv.rm.AgiRMConnectionFactory;
import com.syrorio.srv.rm.FactoryManagerException;

import java.util.Hashtable;
import java.util.Properties;

/**
        <code>AgoConnectionManagerFactory</code> is the factory for creating a 
        <code>AgConnectionManager</code>.  
*/
public class AgoConnectionManagerFactory implements AgiRMCFFactory 
{
    /**
            USER - The name of the user for the connection pool.
     
            <b>Data Type:</b> <code>java.lang.String</code>
    */
    public static final String USER                         = "User";                                

    
    /**
            PASSWD - The password for the user.
     
            <b>Data Type:</b> <code>java.lang.String</code>
    */
    public static final String PASSWD                       = "Passwd";                                

    
    /**
            RA_NAME - The name of the resource adapter that will be used for this pool.
     
            <b>Data Type:</b> <code>java.lang.String</code>
    */
    public static final String RA_NAME                      = "ResourceAdapterName";        
   
    
    /**
            MCF_CONFIG_PROPS - Configuration Properties needed to configure the EIS
            Resource Adapters ManagedConnectionFactory for use with this pool.
     
            <b>Data Type:</b> <code>java.util.Properties</code>
    */
    public static final String MCF_CONFIG_PROPS             = "ManagedConnectionFactoryConfigurationProperties";
    
    
    /**
            IS_XA - Determines whether XA is required by this connector
     
            <b>Data Type:</b> <code>java.lang.Boolean</code> 
    */
    public static final String IS_XA                        = "IsXA";                
    
    
    /**
        MIN_CONN - The minimum number of active connections to maintain within the pool.
 
        <b>Data Type:</b> <code>java.lang.Integer</code>
   */
    public static final String MIN_CONN                     = "MinConns";                

    
    /**
            MAX_CONN - The maximum number of active connections the pool may hold.  This value must be
            greater than or equal to MIN_CONN.
     
            <b>Data Type:</b> <code>java.lang.Integer</code>
    */
    public static final String MAX_CONN                     = "MaxConns";      
    
    
    /**
            IDLE_CONN_TIMEOUT - The amount of time in seconds that a connection to the connector may remain idle.
     
            <b>Data Type:</b> <code>java.lang.Integer</code> 
    */
    public static final String IDLE_CONN_TIMEOUT            = "IdleConnTimeout";         

    
    /**
            CONN_WAIT_TIMEOUT - The amount of time in seconds that a thread may wait to obtain a connection 
            to the connector.  This value is used when all connections for the pool are 
            in use and no connections are available.
     
            <b>Data Type:</b> <code>java.lang.Integer</code>
    */
    public static final String CONN_WAIT_TIMEOUT            = "ConnWaitTimeout"; 
    
    
    /**
            LOGGING_LEVEL - The logging level for the pool.
     
            <b>Data Type:</b> <code>java.lang.Integer</code> 
    */
    public static final String LOGGING_LEVEL                = "LoggingLevel";        
    
    public static final String XA_POOLING                  = "XAPooling";               

    /**
     * Read from props like the public keys but never written back by getProperties.
     */
    private static final String IS_SHUTDOWN     = AgoConnectionPool.IS_SHUTDOWN;

	private static AgoConnectionManagerFactory m_factory;
	
	/**
		private constructor
	*/
	private AgoConnectionManagerFactory() 
	{
	}
	
	/**
	 * Holds this class's Class object so the lookup by name runs once. It also serves as the lock
	 * below.
	 */
	static Class cachedClass;

	/**
		Returns a single instance of an <code>AgoConnectionManagerFactory</code>
	*/
	public static AgoConnectionManagerFactory getConnectionManagerFactory() 
	{
		Class c;
		// The lock is taken only while no instance exists. The second check under the lock keeps
		// threads that passed the first check from each creating one.
		if (null == m_factory) 
		{
            c = cachedClass == null ? 
                    cachedClass = classForName("com.syrorio.srv.connector.AgoConnectionManagerFactory") : cachedClass;
			synchronized(c) 
			{
				if (null == m_factory) 
				{
					m_factory = new AgoConnectionManagerFactory();
				}
			}
		}

		return m_factory;
	}
	
	/**
	* Creates an <code>AgConnectionManager</code>
	* @return <code>AgiRMConnectionFactory</code>
	* @param name <code>String</code>
	* @param props <code>Hashtable</code>
	* @exception FactoryManagerException
	*/
	public AgiRMConnectionFactory create(String name, Hashtable props)
		throws FactoryManagerException 
	{ 
		if (null == name) 
		{
			throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.NAME_NOT_SPECIFIED);
		}
		
    	if (null == props) 
    	{
    	    throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.POOL_PROPS_NOT_SPECIFIED);
    	}
    	
    	String          userName        = null;
        String          password        = null;
        String          eisAdapterKey   = null;
        Properties      configProps     = null;
        Integer minPoolSize    = null;
        Integer maxPoolSize    = null;
        Integer agedTime       = null;
        Integer waitTimeout    = null;
        Boolean         isXA            = null;
        Integer loggingLevel   = null;
        Boolean         isShutDown      = null;
        Boolean         isXAPooling     = null;
        String          key             = null;
        String          type            = null;
        
    	// key and type are set before each read, so a ClassCastException reports which property
    	// had the wrong type and what type was expected.
    	try 
        { 
            
    	    key = USER;
    		type = "java.lang.String";    
    		userName = (String)props.get(USER);
     
    		key = PASSWD;
    		type = "java.lang.String";
    		password = (String)props.get(PASSWD);
     
    		key = RA_NAME;
    		type = "java.lang.String";
    		eisAdapterKey = (String)props.get(RA_NAME);
    
            key = MCF_CONFIG_PROPS;
            type = "java.util.Properties";
            configProps = (Properties)props.get(MCF_CONFIG_PROPS);
            
    		key = MIN_CONN;
    		type = "java.lang.Integer";    
    		minPoolSize = (Integer)props.get(MIN_CONN);
     
    		key = MAX_CONN;
    		type = "java.lang.Integer";
    		maxPoolSize = (Integer)props.get(MAX_CONN);
     
    		key = IDLE_CONN_TIMEOUT;
    		type = "java.lang.Integer";
    		agedTime = (Integer)props.get(IDLE_CONN_TIMEOUT);
    
            key = CONN_WAIT_TIMEOUT;
            type = "java.lang.Integer";
            waitTimeout = (Integer)props.get(CONN_WAIT_TIMEOUT);                        
    
    		key = LOGGING_LEVEL;
    		type = "java.lang.Integer";
    		loggingLevel = (Integer)props.get(LOGGING_LEVEL);
     
    		key = IS_XA;
    		type = "java.lang.Boolean";
    		isXA = (Boolean)props.get(IS_XA);
     
            key = IS_SHUTDOWN;
            type = "java.lang.Boolean";
            isShutDown = (Boolean)props.get(IS_SHUTDOWN);            
    
            key = XA_POOLING;
            type = "java.lang.Boolean";
            isXAPooling = (Boolean)props.get(XA_POOLING);            
    
			
        }
        catch (ClassCastException e)
        {
			throw new FactoryManagerException(e, ConnectorRsrc.getIC(), ConnectorRsrc.CM_CREATION_FAILED_INVALID_TYPE, key, type);    
        }
     
    	// User, password, adapter name and IS_XA are required. All other settings fall back to the
    	// defaults below, and configProps may stay null.
    	if (null == userName) 
    	{
    		throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.USER_NOT_SPECIFIED);
    	}
    
    	if (null == password) 
    	{
    		throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.PWD_NOT_SPECIFIED);
    	}
    	
    	if (null == eisAdapterKey) 
    	{
    		throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.RA_KEY_NOT_SPECIFIED);
    	}  
    		
    	if (null == isXA) 
    	{
    	    throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.XA_NOT_SPECIFIED);
    	} 	
    	
    	// Defaults when absent: MinConns 0, MaxConns -1, IdleConnTimeout 0, ConnWaitTimeout 60,
    	// LoggingLevel 0, IsShutdown and XAPooling false.
    	if (null == minPoolSize)        minPoolSize     = new Integer(0);
        if (null == maxPoolSize)        maxPoolSize     = new Integer(-1);
        if (null == agedTime)           agedTime        = new Integer(0);    	
        if (null == waitTimeout)        waitTimeout     = new Integer(60);    	
    	if (null == loggingLevel) 		loggingLevel	= new Integer(0);	
    	if (null == isShutDown)         isShutDown 		= Boolean.FALSE;
    	if (null == isXAPooling)        isXAPooling 	= Boolean.FALSE;
        
        AgConnectionManager connectionManager = null;
        
        try
        {
        
            connectionManager = new AgConnectionManager(    name, 
                                                    userName,
                                                    password,
                                                    eisAdapterKey, 
                                                    configProps,
                                                    minPoolSize,
                                                    maxPoolSize,
                                                    agedTime,
                                                    waitTimeout,
                                                    isXA,
                                                    loggingLevel,
                                                    isShutDown,
                                                    isXAPooling);
     
        }
        catch (Exception e)
        {
        	// Any exception from the manager's construction is wrapped with its message; nothing
        	// is registered in that case.
        	throw new FactoryManagerException(e, ConnectorRsrc.getIC(), ConnectorRsrc.CM_CREATION_FAILED_REASON, e.getMessage(), null);    
        }
			            
		if (null == connectionManager) 
		{
			throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.CM_CREATION_FAILED_UNKNOWN_REASON);
		}

		// register the connection manager with the pool system manager
		AgConnectorPoolSystemManager mgr = 
			AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
			
		// Registered under name. update and getProperties find the manager only through this
		// registration.
		mgr.addFactory(name, connectionManager);		
        
		//Initialize the ConnectionManagers connection wait timeout
		if (null != waitTimeout)
		{
    	   // The wait timeout is applied after registration, as a separate step from construction.
    	   connectionManager.setWaitTimeout(waitTimeout);		    
		}
        
		return connectionManager;
	}

	/**
	* Updates an <code>AgConnectionManager</code> factory
	* @param name <code>String</code>
	* @param props <code>Hashtable</code>
	* @exception FactoryManagerException
	*/	
	public void update(String name, Hashtable props) 
		throws FactoryManagerException 
	{ 
		
		AgConnectorPoolSystemManager mgr = 
			AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
			
		// The name is looked up before props are checked, so an unknown name is reported even when
		// props is null.
		AgConnectionManager connectionManager = (AgConnectionManager)mgr.lookupFactory(name);
		
		if (null == connectionManager) 
		{
    		throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.CM_NOT_SPECIFIED);
		}
		
		if (null == props) 
		{
    	    throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.POOL_PROPS_NOT_SPECIFIED);
		}
		
		// Current values are boxed so they can be compared with equals against the Integers in
		// props. A value of another type never compares equal, and its cast then fails and is
		// wrapped below.
		Integer	minCon			= new Integer(connectionManager.getMinPoolSize());
		Integer	maxCon 			= new Integer(connectionManager.getMaxPoolSize());
		Integer	idleTimeout 	= new Integer(connectionManager.getIdleTimeout());
		Integer	waitTimeout 	= new Integer(connectionManager.getWaitTimeout());
		Integer	loggingLevel 	= new Integer(connectionManager.getLogLevel());
		
		try 
		{
			// When both sizes are given, they are applied together if either one differs from the
			// current value.
			if (null != (props.get(MIN_CONN)) && null != (props.get(MAX_CONN)))
			{
				//Both of the integer values have been specified
				if (!(props.get(MIN_CONN)).equals(minCon) || !(props.get(MAX_CONN)).equals(maxCon))
				{
					//They need to be updated
					int min = ((Integer)props.get(MIN_CONN)).intValue();
    				int max = ((Integer)props.get(MAX_CONN)).intValue();
					if (min > max)
					{
    					throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.POOL_SIZE_ERROR);						
					}
					// The order keeps min <= max at every step. From min 2 / max 10 to min 12 /
					// max 20, max goes to 20 first. From 2/10 to 1/5, min goes to 1 first.
					if (max <= maxCon.intValue())
					{
						//If the new max is less than or equal to current max
						//set the min first, then the max
					    connectionManager.setMinPoolSize(min);
					    connectionManager.setMaxPoolSize(max);
					}	
					else
					{
						//New max is greater than current max value so set it first
						//followed by min.
					    connectionManager.setMaxPoolSize(max);					
						connectionManager.setMinPoolSize(min);
					}														
				}
			}
			else if (null != (props.get(MAX_CONN)) && !(props.get(MAX_CONN)).equals(maxCon))
			{
				//Only MAX_CONN is specified, so set it if new value isn't same as current
				int max = ((Integer)props.get(MAX_CONN)).intValue();
				// A lone new max is checked against the current min, e.g. max 3 with current min 5
				// is refused.
				if (max < minCon.intValue())
				{
    				throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.POOL_SIZE_ERROR);
				}
	
			    connectionManager.setMaxPoolSize((Integer)props.get(MAX_CONN));
			}
			else if (null != (props.get(MIN_CONN)) && !(props.get(MIN_CONN)).equals(minCon))
			{
				//Only MIN_CONN is specified, so set it if new value isn't same as current
				int min = ((Integer)props.get(MIN_CONN)).intValue();
				// A lone new min is checked against the current max.
				if (min > maxCon.intValue())
				{
    				throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.POOL_SIZE_ERROR);					
				}
			    connectionManager.setMinPoolSize((Integer)props.get(MIN_CONN));
			}
		    
			// Timeouts and logging level are applied independently, and only when they differ from
			// the current value.
			if (null != (props.get(IDLE_CONN_TIMEOUT)) && !(props.get(IDLE_CONN_TIMEOUT)).equals(idleTimeout))
			{
			    connectionManager.setIdleTimeout(((Integer)props.get(IDLE_CONN_TIMEOUT)).intValue());	        
			}
		    
			if (null != (props.get(CONN_WAIT_TIMEOUT)) && !(props.get(CONN_WAIT_TIMEOUT)).equals(waitTimeout))
	        {
	            connectionManager.setWaitTimeout(((Integer)props.get(CONN_WAIT_TIMEOUT)).intValue());	    
	        }

			
			if (null != (props.get(LOGGING_LEVEL)) && !(props.get(LOGGING_LEVEL)).equals(loggingLevel))
			{
			    connectionManager.setLogLevel(((Integer)props.get(LOGGING_LEVEL)).intValue());
			}
   		}
		catch (Exception e)
		{
    		// Settings applied before a failure stay applied; no rollback is attempted.
    		throw new FactoryManagerException(e, ConnectorRsrc.getIC(), ConnectorRsrc.POOL_ERROR_SETTING_PROPS, e.getMessage(), null);    				
		}		
	}

	/**
	* Get the <code>Hashtable</code> of Properties for an <code>AgConnectionManager</code>
	* @return <code>Hashtable</code>
	* @param name <code>String</code>
	* @exception FactoryManagerException
	*/	
	public Hashtable getProperties(String name) 
		throws FactoryManagerException 
	{
    	if (null == name) 
    	{
    		throw new FactoryManagerException(null, ConnectorRsrc.getIC(), ConnectorRsrc.NAME_NOT_SPECIFIED);
    	}	

		AgConnectionManager connectionManager = null;
		
		Hashtable props = null;
		
		AgConnectorPoolSystemManager mgr = 
			AgConnectorPoolSystemManager.getConnectorPoolSystemManager();
				
		connectionManager =
			(AgConnectionManager)mgr.lookupFactory(name);
			
		// Returns null when no manager is registered under name.
		if (null != connectionManager) 
		{
		    props = new Hashtable();
			props.put(USER, connectionManager.getUserName());		    
			props.put(PASSWD, connectionManager.getPassword());		    
			
			AgEISResourceAdapter adapter = connectionManager.getEISResourceAdapter();
			
			props.put(RA_NAME, adapter.getName());
			
			Properties configProps = connectionManager.getMCFConfigProps();
			
			// Left out when null, because Hashtable rejects null values.
			if (null != configProps)
			{
	            props.put(MCF_CONFIG_PROPS, configProps);                       			    			    
			}
			
			props.put(MIN_CONN, 
				new Integer(connectionManager.getMinPoolSize()));
				
			props.put(MAX_CONN, 
				new Integer(connectionManager.getMaxPoolSize()));
				
			props.put(IDLE_CONN_TIMEOUT, 
				new Integer(connectionManager.getIdleTimeout()));

            props.put(CONN_WAIT_TIMEOUT, 
                new Integer(connectionManager.getWaitTimeout()));    				
				
			props.put(LOGGING_LEVEL, 
				new Integer(connectionManager.getLogLevel()));				
				
			props.put(IS_XA, 
				new Boolean(connectionManager.isXA()));				
			
			props.put(XA_POOLING, 
				new Boolean(connectionManager.isXAPooling()));				
		}	
		
		return props;
	}
    /**
     * Turns the checked ClassNotFoundException into an error so the lookup can sit inside the
     * conditional expression above.
     */
    static Class classForName(String cl) 
    {
		try 
		{
			return Class.forName(cl);
			
		} catch (ClassNotFoundException e) 
		{
			throw new NoClassDefFoundError(e.getMessage());
		}
	}	
 
 }
