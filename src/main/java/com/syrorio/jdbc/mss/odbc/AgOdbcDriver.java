package com.syrorio.jdbc.mss.odbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The AgOdbcDriver class is the ODBC JDBC driver class. The ODBC calls
 * are made through the com.syrorio.jdbc.mss.odbc.AgOdbc class.
 */
public class AgOdbcDriver extends AgOdbcObject implements AgOdbcDriverInterface
{
   /**
    * Shared by every driver instance. Null means the ODBC environment is not allocated or has been
    * freed.
    */
   private static volatile AgOdbc m_ODBC;
   /**
    * Set to -1 when allocation fails and to 0 after the environment is freed.
    */
   private static int m_hEnv;

   // The driver version returned by getMajorVersion and getMinorVersion.
   private static int MAJOR_VER = 1;
   private static int MINOR_VER = 2001;


  /*
   * Track number of AgOdbcDriver instances that are alive
   */
  private static int m_driverInstanceCount = 0;

  /*
   * Flag set while the ODBC environment is being set up or freed,
   * and the monitor for the synchronized blocks
   */
  private static boolean m_isModifyingODBCEnv = false;
  /**
   * Lock for the instance count, the setup flag and the shared environment fields. Threads waiting
   * on setup or teardown wait on it and are woken through it.
   */
  private static byte[] m_monitor = new byte[1];

  /**
   * Self installing class statement block
   */
    static 
    {
        // Loading the class registers one instance with DriverManager. A registration failure is
        // only traced, so the class still loads.
        AgOdbcDriver driver= new AgOdbcDriver();
 
        try {
            DriverManager.registerDriver(driver);

            if (TracingOn())
            {
                trace("AgOdbcDriver class loaded");
            }
        }
        catch (SQLException s) {
            if (TracingOn())
            {
                trace("Unable to register driver: " + s.toString());
            }
        }
    }

	/**
	 * @see java.lang.Object#Object
	 */
    public AgOdbcDriver() 
    {
      synchronized (m_monitor) {
        // Counted so that finalize frees the shared environment only when the last instance goes
        // away.
        m_driverInstanceCount ++;
      }
    }

  /**
   * initialize the driver 
   */
    private boolean initialize() throws SQLException
    {
      // Unlocked fast path: once the environment exists and nobody is changing it, no locking is
      // needed.
      if ((null == m_ODBC) || m_isModifyingODBCEnv) {
        synchronized (m_monitor) {
          while (null == m_ODBC) {
            // The first thread to find no environment claims the flag and allocates outside the
            // lock. Later threads wait for it.
            if (!m_isModifyingODBCEnv) {
              m_isModifyingODBCEnv = true;
              break;
            }
            else {
              try {
                long milliSecondsToWait = DriverManager.getLoginTimeout() * 1000L;
                // getLoginTimeout defaults to 0, and wait(0) blocks until notifyAll comes from the
                // thread doing the setup or teardown.
                m_monitor.wait(milliSecondsToWait);
              }
              catch (InterruptedException ie) {}
              // If the flag is still set after waking, the other thread has not finished in time,
              // so this one gives up instead of racing it.
              if (m_isModifyingODBCEnv) {
                throw new SQLException("Timeout initializing ODBC environment");
              }
            }
          } // end of while
        } // synchronized

        if (null == m_ODBC) {
          AgOdbc odbc = null;
          try {
            odbc = new AgOdbc();
            // Allocation runs outside the monitor. The flag set above keeps other threads from
            // starting a second allocation.
            m_hEnv = odbc.SQLAllocEnv();
          }
          catch (Exception e) 
          {
            odbc = null;
            m_hEnv = -1;

            if (TracingOn()) {
              trace(
                "Unable to initialize ODBC environment, reason: " 
                + e.getMessage());
            }

            // A false result makes connect and getPropertyInfo return null rather than throw.
            return false;
          }
          finally {
            synchronized (m_monitor) {
              // The flag is always cleared and announced, on success or failure, so waiting
              // threads are never left blocked after setup ends.
              m_ODBC = odbc;
              m_isModifyingODBCEnv = false;
              m_monitor.notifyAll ();
            }
          }
        } // null == ODBC
      } // not initialized or modifying

      return true;
    }


   /**
    * Connection functions
    */

   /**
    **  Allocate a connection.
    *
    *  @throws SQLException
    *
    *  @see com.syrorio.jdbc.mss.odbc.AgOdbc#SQLAllocConnect
    */
	public int allocConnection() throws SQLException
   {
		return m_ODBC.SQLAllocConnect();
   }

   /**
    **  Allocate a connection.
    *
    *  @throws SQLException
    *
    *  @see com.syrorio.jdbc.mss.odbc.AgOdbc#SQLAllocConnect
    */
	public int allocConnection(int hEnv) throws SQLException
   {
		// hEnv is not used. The connection is allocated in the shared environment.
		return allocConnection();
   }

   /**
    * Connect to a database with the passed in property list
    * @param URLconnectstring   JDBC URL of the data source
    * @param props     Properties object containing default properties for connection
    */
   public Connection connect(String  URLconnectstring, Properties  props)
        throws SQLException
   {
        if (TracingOn())
             trace("Driver::connect (" + URLconnectstring + ")");

        AgOdbcConnection conn= null;
        // A URL this driver does not accept yields null, as java.sql.Driver requires, so
        // DriverManager can try the next driver.
        if (this.acceptsURL(URLconnectstring))
        {
            // Initialize the ODBC environment if needed
            if (!initialize())
               return null;

            conn= new AgOdbcConnection(m_ODBC, this);

            // For "jdbc:sssw:odbc:mydsn" the sub-name passed on is "odbc:mydsn".
            conn.init(getSubName(URLconnectstring), props,
                      DriverManager.getLoginTimeout());
            conn.setURL(URLconnectstring);
        }
        return conn;
   }

   /**
    * Free up a connection handle
    *
    * @param  hdbc   Connection Handle to free
    *
    * @see com.syrorio.jdbc.mss.odbc.AgOdbc#SQLFreeConnect
    */
   public void closeConnection(int hdbc) throws SQLException
   {
        if (TracingOn())
             trace("Driver::closeConnection (" + hdbc + ")");
        // Handles of 0 or less are never passed to ODBC.
        if (hdbc > 0)
            m_ODBC.SQLFreeConnect(hdbc);
   }

   /**
    * Disconnect from a data source
    *
    * @param  hdbc   Connection Handle to disconnect from
    *
    * @see com.syrorio.jdbc.mss.odbc.AgOdbc#SQLDisconnect
    */
   public void disconnect(int hdbc) throws SQLException
   {
        if (hdbc > 0)
            m_ODBC.SQLDisconnect(hdbc);
   }

   /**
    * Parse the string to get the sub-name from it. The string passed in is the url string
    *
    * @param  subname  URL string to get sub-name from
    *
    * @return the sub-name
    */
   public static String getSubName(String  subname)
   {
        String  sub= "";
        // Returns everything after the second colon, or "" when there are fewer than two. Example:
        // "jdbc:sssw:odbc:mydsn" gives "odbc:mydsn".
        int i= subname.indexOf(':');

        if (i >= 0)
        {
            int j= subname.indexOf(':', i + 1);
            if (j >= 0)
                sub= subname.substring(j + 1);
        }
        return sub;
   }

   /**
    * Parse the string to get the sub-protocol from it. The string passed in is the url string
    *
    * @param  subprotocol  URL string to get sub-protocol from
    *
    * @return the sub-protocol
    */
   public static String getSubProtocol(String  subprotocol)
   {
        String  sub= "";
        // Returns the text between the first and third colons, or "" when there are fewer than
        // three. Example: "jdbc:sssw:odbc:mydsn" gives "sssw:odbc".
        int i= subprotocol.indexOf(':');

        if (i >= 0)
        {
            int j= subprotocol.indexOf(':', i + 1);
            if (j >= 0)
            {
               int k= subprotocol.indexOf(':', j + 1);
               if (k >= 0)
                  sub= subprotocol.substring(i + 1, k);
            }
        }
        return sub;
   }

   /**
    * return true to indicate this is JDBC compliant
    * @return true to indicate this is JDBC compliant
    *
    * @see java.sql.Driver#jdbcCompliant
    */
    public boolean jdbcCompliant()
    {
        return true;
    }

   /**
    * return true if the driver accepts the URL
    *
    * @param URL    the URL for the connection
    *
    * @return  true if trusted and URL is known, otherwise false
    *
    * @see java.sql.Driver#acceptsURL
    */
    public boolean acceptsURL(String  URL) throws SQLException
    {
        if (this.knownURL(URL) && this.trusted())
            return true;
        else
            return false;
    }

   /**
    *  The string passed in is a comma delimited list in curly brackets.  convert
    *  the list into an array of strings and return it.
    *
    *  @param propstring    String delimited by commas and wrapped by curly brackets
    *
    *  @return an array of strings from the string
    */
   protected static String[] listToArray(String  propstring)
   {
      Hashtable  hList= new Hashtable();
      String  token;
      int numstrings= 0;
      int start= 1;
      int end= propstring.length();
      int delim;

      // Any string not wrapped in braces gives null.
      if (!propstring.startsWith("{"))
         return (String[]) null;
      if (!propstring.endsWith("}"))
         return (String[]) null;

      while (start < end)
      {
        delim= propstring.indexOf(",", start);

        // The last item ends at the closing brace. Example: "{a,b,c}" gives "a", "b", "c", and
        // "{}" gives one empty string.
        if (delim < 0)
            delim= end-1;

        token= propstring.substring(start, delim);
        hList.put(new Integer(numstrings), token);
        numstrings++;
        start= delim+1;
      }

      String  s;
      String sArray[]= new String[numstrings];
      for (int i= 0; i < numstrings; i ++)
      {
        s= (String) hList.get(new Integer(i));
        sArray[i]= s;
      }
      return sArray;
   }

   /**
    * build a DriverPropertyInfo[] array and return it to the connection dialog
    *
    * @param  urlstring   JDBC URL passed in
    * @param  props       Properties passed in from the connection method
    *
    * @return a DriverPropertyInfo[] array of properties from the driver
    */
   public DriverPropertyInfo[] getPropertyInfo(String  urlstring, Properties  props)
      throws SQLException
    {
        if (TracingOn())
             trace("Driver::getPropertyInfo (" + urlstring + ")");

        if (!acceptsURL(urlstring))
            return (DriverPropertyInfo[]) null;

        // Initialize the ODBC environment if needed
        if (!initialize())
           return (DriverPropertyInfo[]) null;

        String  connstring= makeConnectionString(props);
        String  attrstr= "";

        String attr= getConnectionAttributes(getSubName(urlstring), connstring);
        Hashtable  h= getAttributeProperties(attr);
        // The keys of h run from 0 to size-1 in the order the attributes appeared, so the array
        // keeps that order.
        DriverPropertyInfo driverinfo[]= new DriverPropertyInfo[h.size()];
        for (int i= 0; i < h.size(); i++)
          driverinfo[i]= (DriverPropertyInfo) h.get(new Integer(i));

        return driverinfo;
    }

   /**
    * return the connection attributes from the driver
    *
    * @param dsn         DSN root to connect to dsn=root
    * @param connString  connection string to connect with
    *
    * @return the connection attributes
    */
   public String getConnectionAttributes(String dsn, String connString)
      throws SQLException
   {
        String  connstring= "DSN=";

        int i= dsn.indexOf(':');
        // Keeps only the part after the first colon, so "odbc:mydsn" becomes "mydsn".
        if (i >= 0)
           dsn= dsn.substring(i+1);
        connstring += dsn + connString;

        int hDBC= allocConnection();

        String attrstr= null;
        try
        {
           attrstr= m_ODBC.SQLBrowseConnect(hDBC, connstring);
           if (attrstr == null)
               attrstr= "";
        }
        finally
        {
           // The browse handle is always disconnected and freed, even when SQLBrowseConnect
           // throws.
           disconnect(hDBC);
           closeConnection(hDBC);
        }
        return attrstr;
    }

   /**
    * called by the garbage collector; frees the ODBC environment when
    * the last driver instance goes away
    *
    * @see java.lang.Object#finalize
    */
    protected void finalize() 
    {
        if (TracingOn())
            trace("Driver::finalize");

        synchronized (m_monitor) {
          m_driverInstanceCount --;
        }

        // If ODBC has been initialised, and there are no other AgOdbcDriver instances
        // then free the ODBC environment

        if (null != m_ODBC && 0 == m_driverInstanceCount) {

          // Checked again under the monitor, since another thread may have freed the environment
          // or created a new instance after the unlocked test.
          synchronized (m_monitor) {
            while (true) {
              if (null != m_ODBC && 0 == m_driverInstanceCount) {
                if (m_isModifyingODBCEnv) { // wait while someone else modifies the ODBC env
                  try {
                    long milliSecondsToWait = DriverManager.getLoginTimeout() * 1000L;
                    m_monitor.wait(milliSecondsToWait);
                  }
                  catch (InterruptedException ie) {}
                  // If setup or teardown is still running after the wait, this finalizer leaves
                  // the environment alone.
                  if (m_isModifyingODBCEnv)
                    return;
                  continue;
                }
                else {
                  // Take lock on the ODBC env 
                  m_isModifyingODBCEnv = true;
                }
              }
              else 
                return; // Some other finalize would have set m_ODBC to null.
                        // bail out

              // Check m_ODBC, the lock and the number of driver instances again
              if (null == m_ODBC || !m_isModifyingODBCEnv ||
                  0 != m_driverInstanceCount) 
                return;

              try {
                 // Failures while freeing are ignored. The fields are reset in finally either way.
                 m_ODBC.SQLFreeEnv(m_hEnv);
              }
              catch (Exception e) {}
              finally {
                 m_hEnv= 0;
                 m_ODBC= null;

                 synchronized (m_monitor) {
                   m_isModifyingODBCEnv = false;
                   m_monitor.notifyAll ();
                 }
              }

              break;
            }
          } // synchronized
        }
    }


   /**
    * return true if the driver knows the URL
    *
    * @param URL   URL to check
    *
    * @return true if the driver knows the URL, otherwise false
    */
    private boolean knownURL(String  URL)
    {
        // Both parts are compared case-insensitively, so "JDBC:SSSW:ODBC:x" is also known.
        if (getProtocol(URL).equalsIgnoreCase("jdbc"))
        {
            if (getSubProtocol(URL).equalsIgnoreCase("sssw:odbc"))
                return true;
        }
        return false;
    }

   /**
    * Parse the string to get the protocol from it. The string passed in is the url string
    *
    * @param  protocol      URL string to get protocol from
    *
    * @return the protocol
    */
   public static String getProtocol(String  protocol)
   {
        String  prot= "";
        // Returns the text before the first colon, or "" when there is no colon.
        int i= protocol.indexOf(':');
        if (i >= 0)
        {
            prot= protocol.substring(0, i);
        }
        return prot;
   }

   /**
    * create a Hashtable of attribute strings from connect method to see what is required
    *
    * @param attr    attribute string passed from the connect method
    *
    * @return  a Hashtable of attribute strings from the connect method
    */
   public Hashtable  getAttributeProperties(String  attr)
   {
      Hashtable  hAttr= new Hashtable();
      int start= 0;
      int end= attr.length();
      int count= 0;
      int delimsemi= 0;
      while (start < end)
      {
         boolean  optional= true;
         String  drivername= (String) null;
         String  description= (String) null;
         String  choices[]= (String[]) null;
         String  value= (String) null;
         int delimcolon, delimeql, newstart;

         // The string is split on ';', and each part has the form [*]name:description=value.
         // Example: "*UID:Login ID=?" gives name "UID", description "Login ID", value null and
         // required false.
         delimsemi= attr.indexOf(";", start);
         if (delimsemi < 0)
            delimsemi= end;

         String tokenstr= attr.substring(start, delimsemi);
         newstart= 0;

         delimcolon= tokenstr.indexOf(":", 0);
         delimeql= tokenstr.indexOf("=", 0);

         // A leading '*' sets required to false, and the name starts after it.
         if (tokenstr.startsWith("*"))
         {
            optional= false;
            newstart++;
         }

         // With no colon the name stays null. With no '=' the description and value stay null.
         if (delimcolon > 0)
            drivername= tokenstr.substring(newstart, delimcolon);
         if ((delimcolon > 0) && (delimeql > 0))
            description= tokenstr.substring(delimcolon+1, delimeql);
         if (delimeql > 0)
         {
            value= tokenstr.substring(delimeql+1);
            // "?" means no value is given.
            if (value.equals("?"))
               value= (String) null;
         }
         // A braced value becomes the choices list and leaves the value null.
         if ((value != null) && value.startsWith("{"))
         {
            choices= listToArray(value);
            value= (String) null;
         }
         DriverPropertyInfo driverinfo= new DriverPropertyInfo(drivername, value);
         driverinfo.description= description;
         driverinfo.required= optional;
         driverinfo.choices= choices;
         hAttr.put(new Integer(count), driverinfo);
         count++;

         start= delimsemi+1;
      }
      return hAttr;
   }

   /**
    * return true if the environment is trusted
    */
   private boolean trusted()
   {
      return true;
   }

   /**
    * return a string with all the properties from the driver
    * @param props     Properties to put into string
    * @return the connection string built from the properties
    */
   protected static String makeConnectionString(Properties  props)
   {
      String  connectstring= "";
      String  key= "";
      String  value= "";
      Enumeration  enumprops= props.propertyNames();

      while (enumprops.hasMoreElements())
      {
         key= (String) enumprops.nextElement();
         value= props.getProperty(key);
         // JDBC "user" and "password" map to ODBC UID and PWD, case-insensitively. Other keys pass
         // through unchanged.
         if (key.equalsIgnoreCase("user"))
            key= "UID";
         if (key.equalsIgnoreCase("password"))
            key= "PWD";
         // Keys without a String value are left out.
         if (value == null)
            continue;
         // Each pair starts with ';' so the result can follow "DSN=name" directly. Example:
         // user=sa gives ";UID=sa".
         connectstring += ";" + key + "=" + value;
      }
      return connectstring;
   }

   /**
    * return the driver major version
    */
   public int getMajorVersion()
   {
      return MAJOR_VER;
   }

   /**
    * return the driver minor version
    */
   public int getMinorVersion()
   {
      return MINOR_VER;
   }

   /** return the ODBC environment handle
    */
   public int getHEnv()
   {
      return m_hEnv;
   }

    // JDBC 4
    public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException
    {
        throw new java.sql.SQLFeatureNotSupportedException();
    }
}
