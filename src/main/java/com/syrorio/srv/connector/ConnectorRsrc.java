/*
 * Declares integer message ids for connector errors and lazily builds one shared AgoRsrcMgr that
 * turns an id into message text. getString looks up plain text through getIC, while the adapters
 * and factory in this package call getIC().buildMessage with an id plus arguments.
 */
package com.syrorio.srv.connector;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
        ConnectorRsrc describes the message text resources 
        for the ConnectorRsrc.
*/
public class ConnectorRsrc 
{
    /**
     * Each value is a lookup key into the resource manager's messages, so renumbering or reusing a
     * value changes which text every caller using that constant gets.
     */
    public static final int NAME_NOT_SPECIFIED                                     = 0;
    public static final int NAME_NOT_UNIQUE                                        = 1;    
    public static final int USER_NOT_SPECIFIED                                     = 2;
    public static final int PWD_NOT_SPECIFIED                                      = 3;
    public static final int RA_KEY_NOT_SPECIFIED                                   = 4;
    public static final int MCF_NOT_SPECIFIED                                      = 5;
    public static final int XA_NOT_SPECIFIED                                       = 6;
    public static final int XA_NOT_SUPPORTED                                       = 7;
    public static final int NO_SUCH_RA                                             = 8;
    public static final int CM_NOT_REGISTERED                                      = 9;
    public static final int CM_CREATION_FAILED_REASON                              = 10;
    public static final int CM_CREATION_FAILED_UNKNOWN_REASON                      = 11;
    public static final int CM_CREATION_FAILED_INVALID_TYPE                        = 12;
    public static final int CM_APPLICATION_SCOPE_VIOLATION                         = 13;
    public static final int MCF_INSTANTIATION_FAILED                               = 14;
    public static final int FALIURE_GETTNG_RA_CL                                   = 15;
    public static final int FALIURE_CONFIGURING_MCF                                = 16;
    /**
     * Raised by the factory's update when no connection manager is registered under the given
     * name.
     */
    public static final int CM_NOT_SPECIFIED                                       = 17;
    public static final int CM_CANT_GET_CONNECTION                                 = 18;
    public static final int CM_SIGNON_CONFLICT                                     = 19;
    public static final int CM_CANT_CREATE_CONNECTION_UNKNOWN_REASON               = 20;
    /**
     * Built with two arguments: the create failure's own message and the linked exception's
     * message, or an empty string when there is no linked exception.
     */
    public static final int CM_CANT_CREATE_CONNECTION                              = 21;
    public static final int POOL_CREATE_FAILURE                                    = 22;
    public static final int POOL_PROPS_NOT_SPECIFIED                               = 23;
    public static final int POOL_DOES_NOT_EXIST                                    = 24;
    public static final int POOL_ALREADY_EXISTS                                    = 25;
    public static final int POOL_ERR0R_GETTING_POOL_NAME_ENUMERATION               = 26;
    /**
     * Raised by update when a requested min exceeds the max, checked against the new max or the
     * current one when only one bound is given.
     */
    public static final int POOL_SIZE_ERROR                                        = 27;
    /**
     * Raised by both create and update when the property table passed in is null.
     */
    public static final int POOL_ERROR_SETTING_PROPS                               = 28;
    public static final int RA_DUPLICATE_NAME                                      = 29;
    public static final int RA_REMOVE_FAILED                                       = 30;
    public static final int UNEXPECTED_EXCEPTION_SETTING_LOG_WRITER                = 31;
    public static final int UNEXPECTED_EXCEPTION_GETTING_LOG_WRITER                = 32;
    public static final int UNEXPECTED_EXCEPTION_CLEANING_UP_CONNECTON             = 33;
    public static final int UNEXPECTED_EXCEPTION_MATCHING_CONNECTON                = 34;
    public static final int UNEXPECTED_EXCEPTION_DESTROYING_CONNECTON              = 35;
    public static final int UNEXPECTED_EXCEPTION_CREATING_CONNECTON                = 36;
    /**
     * Raised by the XA adapter when the connector's ManagedConnection returns a null XAResource,
     * before any pooled resource is built.
     */
    public static final int NO_XA_RESOURCE                                         = 37;
    public static final int NO_CLASS_LOADER                                        = 38;
    public static final int OPERATION_NOT_SUPPORTED                                = 39;
    public static final int VALIDATION_FAILED                                      = 40;
    
    
    /**
     * Shared manager for all callers; stays null until the first getIC call creates it.
     */
    private static AgoRsrcMgr        m_IC; 
 
    /**
     * Every member is static, so an instance carries no state.
     */
    public ConnectorRsrc() {} 
 
    /** 
            Returns the string associated with the resource id 
            specified.  The string will be available in the default 
            locale. 
            @param id The message resource id 
            @return The string 
    */ 
    public static String getString(int id)
    { 
        // Goes through getIC rather than m_IC directly, so the first call also creates the
        // manager.
        return getIC().getString(id); 
    } 
 
    
    /** 
            Returns the instance part of the <code>ConnectorRsrc</code> 
            class that is used to access messages in the classloader's 
            locale. 
            @return The <code>AgoRsrcMgr</code> 
    */ 
    public static AgoRsrcMgr getIC()
    { 
        // Creates the manager on first use and stores it in m_IC inside the conditional, so later
        // calls reuse that same instance.
        return (null == m_IC) ? m_IC = new AgoRsrcMgr("com/syrorio/srv/connector/", "ConnectorRsrc%1.123")
                                      : m_IC; 
    } 
     
}
