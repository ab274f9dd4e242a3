package com.syrorio.srv.fulltextsearch;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Class representing interface string constants for paraphrasing fulltext
 * error messages...
 */
public class FullTextRSRC
{
	/**
	 * build number
	 */
	public static final int APP_ID_BUILDNUMBER    = 0;
	
	/**
	 * A Fulcrum table is required to create a Fulcrum ft index
	 */
	public static final int ERR_PRIMARYKEY_REQUIRED       = 1;
	
	/**
	 * There can available only one FT index per table
	 */
	public static final int ERR_PRIMARYKEY_FULLTEXT    = 2;
	
	/**
	 * A FT KeyColumn clause was listed that is not column within the table
	 */
	public static final int ERR_KEYCOL_NOTFOUND    = 3;
	
	/**
	 * A FT Content column was listed that is not a column within the table
	 */
	public static final int ERR_FTCOL_NOTFOUND         = 4;
	
	/**
	 * Unexpected error occurred.  This error occurs when the FTSearch 
	 * interface is initialized.
	 */
	public static final int ERR_FTENG_INSTANCE         = 5;

	/**
	 * Fulcrum engine not found
	 */
	public static final int ERR_FTENG_NOTFOUND         = 6;

	/**
	 * An internal error occurred while initiating the DBEnvironment
	 */
	public static final int ERR_DBENV_CONNECT    = 7;

	/**
	 * The maximum number of databases is already connected and another
	 * one may not be opened
	 */
	public static final int ERR_MAX_CONNECT         = 8;
	
	/**
	 * An exception occurred during termination DBEnvironment
	 */
	public static final int ERR_DBENV_TERM          = 9;
	
	/**
	 * DLL not found warning
	 */
	public static final int WARN_DLL_NOTFOUND       = 10;
	
	/**
	 * create/Fulcrum fulltext data structures failed b/c of unexpected error
	 */
	public static final int ERR_FULC_CONNECT     = 11;
	
	/**
	 * Datadir field of database is empty
	 */
	public static final int ERR_FULC_DATADIR     = 12;
		
	/**
	 * CombDIdDll error with id "n"
	 */
	public static final int ERR_FULC_GENDID      = 13;
	
	/**
	 * Unexpected exception during Fulcrum native call
	 */
	public static final int ERR_FULC_NATCALL     = 14;
	
	/**
	 * Sql exception during Fulcrum native call
	 */
	public static final int ERR_FULC_SQLEXCEPT   = 15;

	/**
	 * Unexpected exception during names creation
	 */
	public static final int ERR_FULC_NAMES_INIT_1 = 16;
	
	/**
	 * Unexpected exception during names creation,
	 * during execution of main FTNPATH attribute select
	 */
	public static final int ERR_FULC_NAMES_INIT_2 = 17;

	/**
	 * Unexpected exception during names creation
	 * during names load
	 */
	public static final int ERR_FULC_NAMES_INIT_3 = 18;
	
	/**
	 * Unexpected exception during names creation
	 * during addTableName
	 */
	public static final int ERR_FULC_NAMES_ADD  = 19;

	/**
	 * Unexpected exception during delete from names table
	 */
	public static final int ERR_FULC_NAMES_DEL  = 20;

	/**
	 * Unexpected exception during names creation
	 * during name select for AgFullTextNamesCounter
	 */
	public static final int ERR_FULC_NAMES_MAX1 = 21;

	/**
	 * Unexpected exception during names creation
	 * during name select for AgFullTextNamesCounter
	 */
	public static final int ERR_FULC_NAMES_MAX2 = 22;
	
	/**
	 * Unexpected exception during names creation
	 * during name update for AgFullTextNamesCounter
	 */
	public static final int ERR_FULC_NAMES_MAX3 = 23;

	/**
	 * There was an exception thrown form a java call
	 * invalid fulcrum file name
	 */
	public static final int ERR_FULC_INVALID_FNAME = 24;

	/**
	 * There was an invalid fulcrum did file error
	 */
	public static final int ERR_FULC_INVALID_DIDFILE = 25;
	
	/**
	 * There was an exception thrown form a java call
	 * dbX failed
	 */
	public static final int ERR_FULC_DBX_FAILED = 26;
			
	// FTDBMsgTr exceptions
	//
	/**
	 * FTDBMsgTr: initialization failed
	 */
	public static final int ERR_FTDBTR_INIT 		= 27;
	
	/**
	 * FTDBMsgTr: memory overwrite on read
	 */
	public static final int ERR_FTDBTR_MEM_OVERREAD  = 28;
	
	/**
	 * FTDBMsgTr: memory overwrite on write
	 */
	public static final int ERR_FTDBTR_MEM_OVERWRITE = 29;
	
	/**
	 * FTDBMsgTr: I/O error
	 */
	public static final int ERR_FTDBTR_MEM_IOERR  	 = 30;

	/**
	 * FTDBMsgTr: invalid message
	 */
	public static final int ERR_FTDBTR_INVALID_MSG = 31;

	// FulcrumNormalization of names
	//
	/**
	 * Character normalization Level
	 */
	public static final int FULC_NORMALIZATION = 32;


    // true.server messages
    //
    // text handling options
    public static final int FULCDEF_TRANSLATE_NAME = 33;

    /**
     * Resource ids for text handling file options.
     */
    public static final int FULCDEF_FILE_THESAURUS     = 34;
    public static final int FULCDEF_FILE_CHARVARIANT   = 35;
    public static final int FULCDEF_FILE_STOPFILE      = 36;


	// Fulcrum parameters
	//
	public static final int FULCPARAM_FIRST               = 37;
    /**
     * The ids from FULCPARAM_FIRST to FULCPARAM_LAST bracket the parameter ids; a new parameter
     * belongs inside that range.
     */
    public static final int FULCPARAM_THESAURUS_NAME      = 38;  
    public static final int FULCPARAM_CHARACTER_VARIANT   = 39;
    public static final int FULCPARAM_STOPFILE            = 40;
    public static final int FULCPARAM_FORMAT_TEXT         = 41;
    public static final int FULCPARAM_LAST                = 42;
	

    /*
     * Methods
     */

     /**
      * Get the string specified by the id
      */
     public static String getString(int id)
     {
        // The id must match an entry in the resource file loaded by getIC.
        return(getIC().getString(id));
     }


     /* implementation */
     private static AgoRsrcMgr m_IC;
    /**
     * Method getIC gets the interface controller for this resource class.
     *
     * @return                Returns the interface controller.
     */
    public static AgoRsrcMgr getIC()
    {
        // The resource manager is created on first use and reused afterwards.
        if(null == m_IC)
            m_IC = new AgoRsrcMgr("com/syrorio/srv/fulltextsearch/",
                                  "FullTextRSRC%1.123");
        return(m_IC);
    }

}
