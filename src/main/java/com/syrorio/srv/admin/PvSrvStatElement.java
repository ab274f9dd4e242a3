package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rt.util.AgiStatisticsDescriptor;
import com.syrorio.rt.util.AgoApplicationException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgoAdmStatInfo;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.SrvAdmResources;

import java.util.Enumeration;
import java.util.Hashtable;

/**
  * A representation of an elment/object that has statistics.  
  * This is the base class for runtime statistics elements.
  */
class PvSrvStatElement implements AgiAdmStatElement   {


        //
        // Fully qualified class name representation of statistics 
        // element's types
        //
        private static final String s_PvSrvStatSession = "com.syrorio.srv.admin.PvSrvStatSession";
        private static final String s_PvSrvStatThread = "com.syrorio.srv.admin.PvSrvStatThread";
        private static final String s_PvSrvStatEJBHome = "com.syrorio.srv.admin.PvSrvStatEjbHome";
        private static final String s_PvSrvStatEJB2Home = "com.syrorio.srv.admin.PvSrvStatEjb2Home";
        private static final String s_PvSrvStatObject = "com.syrorio.srv.admin.PvSrvStatObject";
        private static final String s_PvSrvStatConnectionPool = "com.syrorio.srv.admin.PvSrvStatConnectionPool";

        //
        // Unique name of element
        //
        protected String m_name;

        //
        // Type of object this is.
        //
        protected String m_type;

        //
        // The fully qualified path for this element
        //
        protected String m_path;

        //
        // Hashtable of the statistics element properties
        //
        protected Hashtable m_props;

        //
        // The implementation of AgoRsrcMgr object
        //
        protected AgoRsrcMgr m_IC = SrvAdmResources.getIC();

        //
        // The statistics descriptor for this element's statistics
        //
        protected AgiStatisticsDescriptor m_statDescriptor;

        //
        // Array of AgoAdmStatInfo objects that
        // describe this elements statistics
        //
        protected AgoAdmStatInfo[] m_statInfos = null;

        //
        // Hashtable of AgoAdmStatInfos
        //
        protected Hashtable m_hashStatInfos = null;

        //
        // Hashtable of AgoAdmStatInfos indexes
        //
        protected Hashtable m_hashIndex = null;

        //
        // The AgiStatistics object that contains the statistics
        // for this element
        //
        protected AgiStatistics m_statistics;

        //
        // The AgoServer object of this PvSrvStatElement
        //
        protected AgoServer m_server;

        //
        // The name of the database associated with this object
        //
        protected String m_ownerDBName;
        
       
        protected boolean m_setStatistics = false;
        

	public void delete() throws AgoUnrecoverableSystemException, AgoSecurityException {
		// Deletion is not supported for statistics elements, so every call ends in an
		// AgoApplicationException.
		throw new AgoApplicationException( null, m_IC, 1, m_IC.getString(4), null); 
	}

	  /**
	  * Returns the name of elemet for which statistics are being captured.
	  *
	  * @return                  String   the name of elemet for which statistics are being captured.
	  */
	public String getElementName() {
		return m_name;
	}

	  /**
	  * Returns the name of the Statistic as defined at the properties file.
	  *
	  * @return                  String    the name of the Statistic as defined at the properties file.
	  */
	public String getName() {
		return m_name;
	}

	  /**
	  * Returns the type of elemet for which statistics are being captured.
	  *
	  * @return                  String   the type of elemet for which statistics are being captured.
	  */
	public String getType() {
		return m_type;
	}

	  /**
	  * Returns the subtype of elemet for which statistics are being captured.
	  *
	  * @return                  String   the subtype of elemet for which statistics are being captured.
	  */
	public String getSubtype()  {
		return null;
	}

	  /**
	  * Returns the path that points to the element whose statistics are 
	  * being captured.
	  *
	  * @return                  String    the path that points to the element.
	  */
	public String getPath() {
		return m_path;
	}


	   /**
	   * Returns the number of Statistics elements composing this value.
	   *
	   * @return                  int    the number of Statistics. -1 if can not determine.
	   */
        public int getStatCount() {
		// The statistic descriptor and the AgoAdmStatInfo array are built lazily, on the first
		// call that needs them.
		try {
			if (null == m_statDescriptor ) {
				setStatDescriptor();
			}

		}  catch ( Exception e ) {
			// If the descriptor cannot be built, -1 is returned instead of an exception. The base
			// setStatDescriptor always throws, so a bare PvSrvStatElement always reports -1.
			return -1;
		}

                // A descriptor can be set while the array is still missing. That case counts as
                // zero statistics, not as a failure.
                if (null == m_statInfos)
                    return 0;
                else
		    return m_statInfos.length;
        }


	  /**
	  * Returns an array of AgoAdmStatInfo objects that describe each
	  * statistic
	  *
	  * @return                 AgoAdmStatInfo[]   All the statistics
	  *
          * @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
          *
          * @exception AgoSecurityException If the caller doesn't have the right to
	  *            acquire the statistics information.
	  */
	public AgoAdmStatInfo[] getStatInfos() 
	throws AgoUnrecoverableSystemException, AgoSecurityException
	{
		try {
			if (null == m_statDescriptor ) {
				setStatDescriptor();
			}

		}  catch ( Exception e ) {

			// Checked exceptions of the declared types pass through unchanged. Anything else is
			// wrapped so the caller sees only the two declared exception types.
			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   95);
		}
		// This is the cached array itself, so a caller that writes into it changes what later
		// callers see.
		return m_statInfos;
	}


	  /**
	  * Returns an array of AgoAdmStatInfo objects for each specified statistic
	  *
	  * @param  statNames   An array of Strings that contain the names 
	  *                     of the desired statistics.
	  *
	  * @return                 AgoAdmStatInfo[]   An array of statistics
	  *
          * @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
          *
          * @exception AgoSecurityException If the caller doesn't have the right to
	  *            acquire the statistics information.
	  */
	public AgoAdmStatInfo[] getStatInfos(String statNames[]) 
	throws AgoUnrecoverableSystemException, AgoSecurityException {
		
		
		try {
			if (null == m_statDescriptor ) {
				setStatDescriptor();
			}

		}  catch ( Exception e ) {

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   95);
		}
	
		// The result has one slot per requested name, in the same order. A name with no matching
		// statistic leaves a null in its slot, and a null statNames array throws.
		AgoAdmStatInfo s[] = new AgoAdmStatInfo[statNames.length];

		for (int i = 0; i< statNames.length; i++) {
			s[i] = getStatInfo(statNames[i]);
		}

		return s;
	}

	  /**
	  * Returns the AgoAdmStatInfo object that describes the specified statistic.
	  *
	  * @param  statName    The name of the desired statistic.
	  *
	  * @return                 AgoAdmStatInfo    A statistic
	  *
          * @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
          *
          * @exception AgoSecurityException If the caller doesn't have the right to
	  *            acquire the statistics information.
	  */
	public AgoAdmStatInfo getStatInfo(String statName) 
	throws AgoUnrecoverableSystemException, AgoSecurityException {

		try {
			if (null == m_statDescriptor ) {
				setStatDescriptor();
			}

		}  catch ( Exception e ) {

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   95);
		}

		// This is null for an unknown name. It is also null for any name until setStatInfos has
		// filled the table.
		return ( AgoAdmStatInfo) m_hashStatInfos.get(statName);
	}


	  /**
	  * Returns the ith AgoAdmStatInfo object
	  *
	  * @param  index    An index into the array of possilbe statistics.
	  *
	  * @return                 AgoAdmStatInfo    A statistic
	  *
     	   @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
     
     	   @exception AgoSecurityException If the caller doesn't have the right to
	  *         acquire the statistics information.
	  */
	public AgoAdmStatInfo getStatInfo(int index) 
	throws AgoUnrecoverableSystemException, AgoSecurityException {

		//
		// Note that the call to getStatCount will get the AgoAdmStatInfo
		// array created if it hasn't already been
		//
		if (( index < 0 ) || (index >= getStatCount())) {
			// getStatCount returns -1 when the descriptor fails. Every index is then rejected, so
			// failure and out-of-range look the same to the caller.
			return null;
		}

		if ( null  != m_statInfos ) {
			return m_statInfos[index];
		}
		else {
			return null;
		}
	}

	  /**
	  * Sets the unique name of this PvSrvStatElement.
	  *
	  * @param  name   The name to set this elements to.
	  */
	public void setName(String name){
		m_name = name;
	}


	  /**
	  * Sets the type of this PvSrvStatElement.
	  *
	  * @param  type now this PvSrvStatElement is.
	  */
	public void setType(String type){
		m_type = type;
	}

	  /**
	  * Sets the fully qualified path to this PvSrvStatElement.
	  *
	  * @param  path The new path for this PvSrvStatElement.
	  */
	public void setPath(String path){
		m_path = path;
	}


	  /**
	  * Sets the AgiServer object that pertains to the
	  * AgiAdminStatElement
	  *
	  * @param  server The AgiServer object
	  */
	public void setAgiServer(AgiServer server)
	{
		// A server that is not an AgoServer fails here with a ClassCastException.
		m_server = (AgoServer) server;
	}

	  /**
	  * Returns an array of values that corresponds to the values
	  *
	  * @return                 long[]  An array of the values of all known statistics
	  *
     	   @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
     
     	   @exception AgoSecurityException If the caller doesn't have the right to
	  *         acquire the statistics information.
	  */
	public long[] getValues()
	throws AgoUnrecoverableSystemException, AgoSecurityException {

		long array[] = null;


		//
		// Update the statistic's value in case they went away
		//
		try {
			// isAlive refreshes the statistics first. A dead or unreachable owner makes this
			// return null rather than an array.
			if (! isAlive() ) {
				return null;
			}
		}  catch ( Exception e ) {

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   96);
		}


		try {

			// isAlive returned true only because m_statistics was non-null, so it is set at this
			// point.
			array = m_statistics.getArrayofValues();
		}

		catch( Exception e ){

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   97);
		}
	
		return ( array ); 

	}



	  /**
	  * Returns a value that corresponds to a specific Statistic.
	  *
	  * @param index   the index of the desired value.
	  *
	  * @return                 long  value of specified statistic
	  *
     	   @exception AgoUnrecoverableSystemException If some unexpcted error occurs.
     
     	   @exception AgoSecurityException If the caller doesn't have the right to
	  *         acquire the statistics information.
	  */
	public long getValue(int index)
	throws AgoUnrecoverableSystemException, AgoSecurityException{
		
		long value;

		//
		// Update the statistic's value in case they went away
		//
		try {

			// -99999999 is the sentinel for "owner not alive". Callers cannot tell it apart from a
			// real value equal to it.
			if (! isAlive() )
				return -99999999;

		}  catch ( Exception e ) {

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   96);
		}

		try {
			if ( null == m_statistics ) {
				// The same sentinel covers a missing statistics object.
				value = -99999999;
			}
			else {
				value = m_statistics.getValue(index);
			}
		}

		catch( Exception e ){

			if( e instanceof AgoUnrecoverableSystemException ) 
				throw (AgoUnrecoverableSystemException)e;
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;

			throw new AgoUnrecoverableSystemException(e, m_IC,
							   97);
		}
	
		return value; 

	}


	  /**
	  * To set many propertie at one time for this elemet.
	  *
	  * @param props          Hashtable    contains
	  *                                     key-value pairs, where key is the Name of the Property
           *                       and the value is the desired value
		*
	  * @exception AgoUnrecoverableSystemException May be thrown by some implementations.
     
     	   @exception AgoSecurityException If the caller doesn't have the right to
	  *         set properties of this AgiAdmStatElement.
	  */
	public void setProperties(Hashtable props)
	throws AgoUnrecoverableSystemException, AgoSecurityException {
		// Bulk property changes are not supported on statistics elements.
		throw new AgoApplicationException( null, m_IC, 1);
	}




	  /**
	  * Set a particulard AgoAdmStatElement property.
	  *
	  * @param propName    String     the name of the property to set
	  * @param propValue   Object     the value of the property
	  *
	  * @exception AgoUnrecoverableSystemException May be thrown by some implementations.
          *
          * @exception AgoSecurityException If the caller doesn't have the right to
	  *            set properties of this AgiAdmStatElement element.
	  */
	public void setProperty(String propName, Object propValue) 
	throws AgoUnrecoverableSystemException, AgoSecurityException {
		// Single property changes are not supported either.
		throw new AgoApplicationException( null, m_IC, 1, m_IC.getString(6), null); 
	}


	  /**
	  * Get properties for this element
	  *
	  * @return Hashtable contains key-value pairs, 
	  *                     where key is the Name of the Property,
           *                    and the value is the desired value
	  *
	  * @exception AgoUnrecoverableSystemException May be thrown by some implementations.
     
     	   @exception AgoSecurityException If the caller doesn't have the right to
	  *         get properties of this AgiAdmStatElement element.
	  */
	public Hashtable getProperties()
	throws  AgoUnrecoverableSystemException, AgoSecurityException {
		// Properties cannot be read; the m_props table is never returned.
		throw new AgoApplicationException( null, m_IC, 1, m_IC.getString(7), null); 
	}



	  /**
	  * Get the value of a particular property for this elemet
	  *
	  * @param propName        String     The name of the Property to get
	  *
	  * @return Object The Property corresponding to 'propName'
	  *
	  * @exception AgoUnrecoverableSystemException May be thrown by some implementations.
     
     	   @exception AgoSecurityException If the caller doesn't have the right to
	  *         get the properties of this AgiAdmStatElement element.
	  */
	public Object getProperty(String propName) 
	throws AgoUnrecoverableSystemException, AgoSecurityException {
		// Reading a single property is rejected the same way as getProperties.
		throw new AgoApplicationException( null, m_IC, 1, m_IC.getString(7), null); 

	}


	    /*
            ** Used to determine the name of the class to instantiate
	    */
	    public static String convertTypeToClassName(String type)
	    {
		String className = null;

		// Matching is exact and case-sensitive. An unknown type yields null, and a null type
		// throws NullPointerException.
		if ( type.equals("Session") ) {
			className = s_PvSrvStatSession;
		}
		else if ( type.equals("Thread") ) {
			className = s_PvSrvStatThread;
		}
		else if ( type.equals("EjbHome") ) {
			className = s_PvSrvStatEJBHome;
		}
		else if ( type.equals("Ejb2Home") ) {
			className = s_PvSrvStatEJB2Home;
		}
		else if ( type.equals("Object") ) {
			className = s_PvSrvStatObject;
		}
		else if ( type.equals("ConnectionPool")) {
			className = s_PvSrvStatConnectionPool;
		}

		return className;

            }

            public int getIndexFromName(String name)
            {
                // Indexes exist only after setStatInfos has run, so before that every name gives
                // -1.
                Integer i = (Integer)m_hashIndex.get(name);
                if (null != i) {
                     // The Integer is unboxed to the position the statistic had in the
                     // descriptor's name order.
                     return ((int)i);
                }
                else {
                    return -1;
                }
            }

	    //
	    // Used to determine if 'this' is still alive
	    //
            public boolean isAlive()
	    {
		boolean alive = false;

		//
		// Update the statistic's value in case they went away
		//
		try {

			// setStatistics is the hook that finds or refreshes the statistics object. Any failure
			// in it counts as not alive, and the base version always throws.
			setStatistics();
		}  catch ( Exception e ) {
			return false;
		}

                // With no statistics object the element is treated as dead.
                if ( null != m_statistics)
                    alive = m_statistics.isOwnerObjectAlive();

		return alive;
            }

        /**
         * Returns the hash code value for this object.
         * @return int - the HashCode for this object
         */
        public int hashCode(){
                // hashCode and equals both rest on getUniqueName, so they agree with each other.
                // Changing one without the other breaks Hashtable lookups.
                String hashable = getUniqueName();
		return hashable.hashCode();
	}

	/**
         * Used to determine if 2 PvSrvStatElement objects reference
	 * the same thing.
         * @return boolean - true if they are rererencing the same object
         */
	public boolean equals( Object obj ){
  
		boolean eq = false;

		if ( (obj != null) && ( obj instanceof PvSrvStatElement) ) {
                        PvSrvStatElement info = (PvSrvStatElement) obj;

			// The unique name includes the runtime class, so a subclass and its base with the same
			// name, type and path are not equal.
			if ( this.getUniqueName().equals(info.getUniqueName() ) )
				eq = true;
                }
		
		return(eq);
	}
	
	/**
         * Displays a String representation of this object,
	 * using globalization.  
	 *
         * @return String - the description of this object
	 */
	public String toString(){

	        // The prefix mirrors Object.toString, but it uses the name-based hashCode.
	        String str =  this.getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
		String summary[] = new String[3];
		summary[0] = m_name;
		summary[1] = m_type;
		summary[2] = m_path;

		// Message 130 receives the three summary fields in the order name, type, path.
		str = str + m_IC.buildMessage(130, summary);
		return(str);
	}

        public String getUniqueName()
        {
                String un = this.getClass().getName() + ": ";
		// Null fields appear as the text "null". For example, name "x", type null and path "/a"
		// give ...: x:null:/a.
		un = un + m_name + ":" + m_type + ":" + m_path;
		return un;
        }


	public void DebugDump () 
	{
		System.out.println("=============================================");
		System.out.println("AgiAdmStatElement:");
		System.out.println("    NAME: " + m_name);
		System.out.println("    TYPE: " + m_type);
		System.out.println("    PATH: " + m_path);
		System.out.println("=============================================");

	}

	public static void dp( String s ) 
	{
		System.out.println(s);
	}


	//==========================================
        // PROTECTED/PRIVATE METHODS
	//==========================================


	  /**
	  * The constructor for the PvSrvStatElement object
	  */
	  protected PvSrvStatElement()  {
		// Only the lookup tables are created here; name, type, path and server stay null until
		// their setters or init are called.
		m_hashStatInfos = new Hashtable();
		m_hashIndex = new Hashtable();
	  }


	  /**
	  * The constructor for the PvSrvStatElement object
	  */
	  protected PvSrvStatElement(String name, String type, String path, AgiServer server )  {
		init ( name, type, path, server);
	  }	
 
         /**
         * To construct the object 
         *
         * @param name          String   The name of this element
	 * @param type          String   The type of this element
	 * @param path          String   The root path for this element
	 * @param server        AgiServer  The server object
         */
	protected void init ( String name, String type, String path, AgiServer server ){

		m_name = name;
		m_type = type;
		m_path = path;
		m_server = (AgoServer) server;
		// init replaces both tables, so calling it again discards every index built so far.
		m_hashStatInfos = new Hashtable();
		m_hashIndex = new Hashtable();
	}

	  /**
	  * Sets the AgiStatisticsDescriptor object in this object
	  */
	protected synchronized void setStatDescriptor() 
	throws AgoUnrecoverableSystemException, AgoSecurityException 
	{ 
		// Subclasses must override this. Every caller catches the exception and turns it into -1,
		// false or a wrapped exception.
		throw new AgoApplicationException( null, m_IC, 1, m_IC.getString(6), null); 
	}


	  /**
	  * Sets the AgoAdmStatInfo[] array in this object
	  */
	protected void setStatInfos() 
	throws AgoUnrecoverableSystemException, AgoSecurityException 
	{
		try {
		    // The array is built at most once, and only after a descriptor exists. Later calls
		    // leave it as it is.
		    if ( (null == m_statInfos) && (null != m_statDescriptor ) ) {

			int 	statCount = m_statDescriptor.getStatisticsCount();

			Enumeration names     = m_statDescriptor.getStatisticNames();
			Enumeration desc      = m_statDescriptor.getStatisticDescriptions();
			Enumeration kind      = m_statDescriptor.getStatisticsKinds();

			AgoAdmStatInfo statInfo;
			String name;
			String str;
			int 	kin;
			int 	i = 0;

			// Sized from the count, so the names enumeration must not yield more than statCount
			// entries. An excess would throw, and the exception is wrapped below.
			m_statInfos = new AgoAdmStatInfo[statCount];

    			// The names, descriptions and kinds are read in step, so all three must list the
    			// same statistics in the same order. A shorter descriptions or kinds list throws
    			// and ends up as error 99.
    			while (names.hasMoreElements()) {
    
				name  = (String) names.nextElement();
				str   = (String) desc.nextElement();
				kin  = ((Integer)kind.nextElement()).intValue();
	
				statInfo = new AgoAdmStatInfo(name, str, kin, this.getPath());
				m_statInfos[i] = statInfo;
				Integer index =  Integer.valueOf(i++);
				// A duplicate name keeps both array slots, but the tables keep only the later one.
				m_hashStatInfos.put(name, statInfo);
				m_hashIndex.put(name, index);
    			}

		    }
		}
		catch ( Exception e ) {
			// Only security failures keep their type. Everything else, including
			// AgoUnrecoverableSystemException, is rewrapped as 99.
			if( e instanceof AgoSecurityException ) 
				throw (AgoSecurityException)e;
			throw new AgoUnrecoverableSystemException(e, m_IC, 99);
		}
	}


	  /**
	  * Sets the AgiStatistics object in this object
	  */
	protected synchronized void setStatistics() throws AgoUnrecoverableSystemException, AgoSecurityException 
	{ 
		// Subclasses must override this; see setStatDescriptor.
		throw new AgoApplicationException( null, m_IC, 1, m_IC.getString(6), null); 
	}


	//
	// Common Utility methods for determining/constructing the element path
	// and parent object name (module, application)
	//
	  /**
	  * Returns the fully qualified path based on the current path and the
	  * name of the next element to the path.
	  *
	  * @param path The current path 
          * @param childName The name of the child element
	  *
	  * @return String The "sub" path
	  */
	  protected static String getChildPath(String path, String childName) {
		
          	// A null path is treated as the root, so getChildPath(null, "x") gives "//x", while
          	// getChildPath("/db", "x") gives "/db/x".
          	if ( null == path ) {
                    path = "/";
		}

         	return path+"/"+childName;

	}

	  /**
	  * Returns the element that is one up from the current element in the 
          * path.
	  *
	  * @param path The current path 
	  *
	  * @return String The parent 
	  */
	protected static String getParentFromPath(String path) {
          	String result = null;

          	if ( null == path ) {
            	   return result;
		}

          	// This returns the text after the last '/'. For example, "/a/b" gives "b". A path
          	// whose only '/' is at position 0, such as "/a", gives null.
          	int index = path.lastIndexOf('/');
          	if( (index == 0) || (index == path.length()) ) {
            	  return result;
		}

          	result =  path.substring( index+1, path.length() );
          	return result;
	}
	 
	  /**
	  * Returns the element that is (up) "level" times from the current element in the 
          * path.
	  *
	  * @param path The current path 
          * @param level how many "up" "/" should we go
	  *
	  * @return String The parent 
	  */
	protected static String getParentFromPath(String path, int level ) {

          	String copyPath, result; 
          	int index = 0;

          	result = null;

          	if ( null == path ) {
            	   return result;
		}

          	// The loop drops level-1 trailing segments and then returns the last remaining one.
          	// For example, "/a/b/c/d" with level 3 becomes "/a/b", which gives "b".
          	copyPath = new String(path);

          	for( int i = 0; i < (level-1); i++ ){

                   index = copyPath.lastIndexOf('/');
                   if(
			(index == 0) || 
			(index >= path.length()) 
		   ) {
               		return result;
		   }

		   copyPath = copyPath.substring( 0, index );
        	}

		index = copyPath.lastIndexOf('/');
          	// If the remaining '/' is at position 0, as in "/a", the result is null.
          	if( (index == 0) || (index >= copyPath.length()) ) {
                    return result;
		}

          	result =  copyPath.substring( index+1, copyPath.length());

          	return result;
	}


}
