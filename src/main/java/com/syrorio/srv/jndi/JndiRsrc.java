/*
 * Defines integer message IDs for the JNDI module and a resource manager that turns them into
 * text. Callers pass an ID to getString, or to getIC().buildMessage with two arguments, either of
 * which may be null. The contexts do this to build the text of NameNotFoundException and
 * NamingException. The manager is shared by all callers through a static field.
 */
package com.syrorio.srv.jndi;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * JndiRsrc - Resources for the JNDI module.
 */
public class JndiRsrc {

	/**
	 * Each ID is the key the resource manager resolves, so the values must stay distinct. They run
	 * consecutively from 0 to 49.
	 */
	public final static int	FACTORY_INITIALIZATION_ERROR			= 0;

	/**
	 * The EMPTY_NAME, NOT_A_CONTEXT and INVALID_NAME_TYPE IDs repeat for each operation, so every
	 * operation reports these failures under its own ID.
	 */
	public final static int LOOKUP_EMPTY_NAME						= 1;
	public final static int LOOKUP_NOT_A_CONTEXT					= 2;
	public final static int LOOKUP_INVALID_NAME_TYPE				= 3;
	/**
	 * EJBEnvCtx and JavaCompCtx pass the unresolved name as the first argument. EJBEnvCtx also
	 * passes the URL parse error message as the second argument when a java.net.URL reference is
	 * malformed.
	 */
	public final static int LOOKUP_NAME_NOT_FOUND					= 4;

	public final static int BIND_EMPTY_NAME							= 5;
	public final static int BIND_NOT_A_CONTEXT						= 6;
	public final static int BIND_INVALID_NAME_TYPE					= 7;

	public final static int REBIND_EMPTY_NAME						= 8;
	public final static int REBIND_NOT_A_CONTEXT					= 9;
	public final static int REBIND_INVALID_NAME_TYPE				= 10;

	public final static int UNBIND_EMPTY_NAME						= 11;
	public final static int UNBIND_NOT_A_CONTEXT					= 12;
	public final static int UNBIND_INVALID_NAME_TYPE				= 13;

	public final static int LIST_NOT_A_CONTEXT						= 14;
	public final static int LIST_INVALID_NAME_TYPE					= 15;

	public final static int LIST_BINDINGS_NOT_A_CONTEXT				= 16;
	public final static int LIST_BINDINGS_INVALID_NAME_TYPE			= 17;

	public final static int DESTROY_SUBCONTEXT_EMPTY_NAME			= 18;
	public final static int DESTROY_SUBCONTEXT_NOT_A_CONTEXT		= 19;
	public final static int DESTROY_SUBCONTEXT_INVALID_NAME_TYPE	= 20;

	public final static int CREATE_SUBCONTEXT_EMPTY_NAME			= 21;
	public final static int CREATE_SUBCONTEXT_NOT_A_CONTEXT			= 22;
	public final static int CREATE_SUBCONTEXT_INVALID_NAME_TYPE		= 23;

	public final static int GET_ATTRIBUTES_NOT_A_CONTEXT			= 24;
	public final static int GET_ATTRIBUTES_INVALID_NAME_TYPE		= 25;

	public final static int MODIFY_ATTRIBUTES_INVALID_OP			= 26;
	public final static int MODIFY_ATTRIBUTES_NULL_OP				= 27;
	public final static int MODIFY_ATTRIBUTES_NOT_A_CONTEXT			= 28;
	public final static int MODIFY_ATTRIBUTES_INVALID_NAME_TYPE		= 29;

	public final static int GET_SCHEMA_NOT_A_CONTEXT				= 30;
	public final static int GET_SCHEMA_INVALID_NAME_TYPE			= 31;

	public final static int	GET_SCHEMA_CLASS_DEFINITION_NOT_A_CONTEXT	= 32;
	public final static int	GET_SCHEMA_CLASS_DEFINITION_INVALID_NAME_TYPE	= 33;

	public final static int SEARCH_NOT_A_CONTEXT					= 34;
	public final static int SEARCH_INVALID_NAME_TYPE				= 35;

	public final static int	UPDATE_NOT_SUPPORTED					= 36;

	public final static int OPERATION_NOT_SUPPORTED                 = 37;

	public final static int GET_CHILDREN_ERROR						= 38;

	public final static int GET_NEXT_BINDING						= 39;

	public final static int MODIFY_NO_NAME							= 40;

	public final static int REMOTE_OBJECT_ERROR						= 41;

	public final static int NO_SERVER_CONNECTION_ERROR				= 42;

	public final static int NAME_SERVICE_LOOKUP_ERROR				= 43;

	public final static int INVALID_AUTH_TYPE						= 44;

	public final static int INVALID_RESREF_TYPE						= 45;

	public final static int	JNDI_NAME_NOT_SPECIFIED					= 46;

	public final static int	INVALID_CONNECTOR_POOL_JNDI_NAME		= 47;
	/**
	 * EJBEnvCtx uses this ID, with the reference name, when the connector pool manager returns no
	 * factory.
	 */
	public final static int	CONNECTOR_CF_NOTFOUND					= 48;
	/**
	 * EJBEnvCtx uses this ID for any other failure during a connector factory lookup. It passes
	 * the exception message as the second argument and sets the exception as root cause.
	 */
	public final static int	CONNECTOR_CF_LOOKUP_ERROR				= 49;

	/** Resource manager for the JNDI module. Used to map ID's to messages. */
	private static AgoRsrcMgr	m_IC = null;

	/**
	 * getString - public utility to access all of the strings.
	 * @param id
	 * @return a string explaining the id.
	 */
	public static String	getString(int id) {
		// Goes through getIC so the manager is built on first use, even if no message has been
		// built yet.
		return getIC().getString(id);
	}

	/**
	 * getIC - returns a reference to the resource manager.
	 * @return an AgoRsrcMgr
	 */
	public static AgoRsrcMgr getIC() {
		// The manager is created on the first call and reused afterwards, so every later call
		// returns the same instance.
		if (null == m_IC) {
			m_IC = new AgoRsrcMgr("com/syrorio/srv/jndi/", "JndiRsrc%1.123");
		}
		return m_IC;
	}

}
