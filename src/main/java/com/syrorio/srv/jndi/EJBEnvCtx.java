package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgBasicAttribute;
import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.jndi.AgoAuthenticator;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataTypeEnumeration;
import com.syrorio.srv.ambry.AmbryThread;
import com.syrorio.srv.compctx.AgoResourceEnvRefInfo;
import com.syrorio.srv.compctx.AgoResourceRefInfo;
import com.syrorio.srv.connector.AgConnectionManager;
import com.syrorio.srv.connector.AgConnectorPoolSystemManager;
import com.syrorio.srv.dbpool.AgDataSource;
import com.syrorio.srv.jms.AgJMSQueueConnectionFactory;
import com.syrorio.srv.jms.AgJMSTopicConnectionFactory;
import com.syrorio.srv.jms.JMSWrapperException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Properties;
import java.util.Vector;

import javax.mail.Authenticator;
import javax.mail.Session;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NameNotFoundException;
import javax.naming.NamingException;

/**
 * EJBEnvCtx.
 * Supports bindings covering object instances of the java primitives
 * and instances of the EJBHome interface for EJBs packaged as ejb jar files.
 */
public class EJBEnvCtx extends AgCtx {

	/** Constants for class names of all supported binding classes. */
	public final static String STR_JAVAX_JMS_QUEUE = "javax.jms.Queue";
	public final static String STR_JAVAX_JMS_TOPIC = "javax.jms.Topic";
	public final static String STR_JAVA_LANG_STRING = "java.lang.String";
	public final static String STR_JAVA_LANG_CHARACTER = "java.lang.Character";
	public final static String STR_JAVA_LANG_INTEGER = "java.lang.Integer";
	public final static String STR_JAVA_LANG_BOOLEAN = "java.lang.Boolean";
	public final static String STR_JAVA_LANG_DOUBLE = "java.lang.Double";
	public final static String STR_JAVA_LANG_BYTE = "java.lang.Byte";
	public final static String STR_JAVA_LANG_SHORT = "java.lang.Short";
	public final static String STR_JAVA_LANG_LONG = "java.lang.Long";
	public final static String STR_JAVA_LANG_FLOAT = "java.lang.Float";
	public final static String STR_JAVAX_EJB_EJBHOME = "javax.ejb.EJBHome";

	/**
	 * Looked up once, when the class loads. If that lookup fails, the error is only printed and
	 * this stays null, and EJBHome and EJBLocalHome lookups then throw NullPointerException.
	 */
	static private Context g_rootCtx;

	static {
		try {
			Context ctx = new InitialContext();
			g_rootCtx = (Context) ctx.lookup("");
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public EJBEnvCtx() {
	}

	/**
	 * Constructor - sets up variables.
	 * @param environment   a Hashtable of environment variables.
	 */
	public EJBEnvCtx(Hashtable environment) {
		if (environment != null)
			m_Env = (Hashtable) environment.clone();
	}

	/**
	 * init - initializes the environment variables and meta-data for the context.
	 * @param meta    Meta data retrieved from the DRI, will
	 * represent an entry of class type EJBEnvCtx
	 * @exception NamingException
	 */
	public void init(AgMetaData meta) throws NamingException {
		if (meta == null) {
			m_Meta = null;
		} else {
			AgMetaData parent = (AgMetaData) meta.getParent();
			// If the meta data passed in is the prototype (i.e it does not have
			// a parent we are in a build situation and this is the entry
			// from the master context -> clone it
			// Otherwise we have been passed the javaComp metaData so store
			// a reference to it

			if (parent != null
				&& parent.getStringValue("ClassName", "").equals("com.syrorio.srv.jndi.JavaCompCtx")) {
				m_Meta = (AgMetaData) meta.clone();
			} else {
				m_Meta = meta;
			}
		}
		// Attributes are built from whichever meta data was stored above, so m_Meta must be set
		// first.
		attrsFromMetaData();
	}

	/**
	 * lookup_Ex -- Resolve the given name in the current context.
	 * <P> For named EJB homes we do a lookup in the naming service at
	 * this point.
	 * @param name
	 * @return a Java Object
	 * @exception NamingException
	 */
	protected Object lookup_Ex(String name) throws NamingException {

		Object obj = null;

		// If we have meta data check to see if it has a parent - i.e. is this the prototype jndi name
		// binding that we got form the master context? If so then use the java:comp/env meta data
		// of the current thread

		processEnvMeta();

		// Get the name & class of the referenced binding...
		AgNameClassTuple nct = lookup_nct(name);

		// Check the class type...
		String className = nct.getClassName();

		// If we find it is the classname of this class then we know the referenced object
		// is another sub context and the name is all we need
		if (className.equals(getClass().getName())) {
			// Bindings of this same class are sub contexts, so they resolve by name alone and skip
			// the value conversion below.
			return lookup_Ex(name, null, nct);
		} else {
			// If we find another class type ...

			Object value = nct.getValue();

			// A null value, or a class name not listed below, leaves obj null, which is reported
			// as name not found at the end.
			if (value != null) {
				// if we are a String Primitive then find it's type...

				if (value instanceof String) {
					String strVal = (String) value;

					if (className.equals(STR_JAVA_LANG_STRING)) {
						obj = strVal;
					} else if (className.equals(STR_JAVA_LANG_CHARACTER)) {
						// Only the first character is used. An empty string throws
						// StringIndexOutOfBoundsException.
						obj = new Character(strVal.charAt(0));
					} else if (className.equals(STR_JAVA_LANG_INTEGER)) {
						// The numeric conversions throw NumberFormatException on malformed text,
						// and it is not turned into a NamingException.
						obj = new Integer(strVal);
					} else if (className.equals(STR_JAVA_LANG_BOOLEAN)) {
						// This never fails. Only "true", in any case, gives true; any other text
						// gives false.
						obj = new Boolean(strVal);
					} else if (className.equals(STR_JAVA_LANG_DOUBLE)) {
						obj = new Double(strVal);
					} else if (className.equals(STR_JAVA_LANG_BYTE)) {
						obj = new Byte(strVal);
					} else if (className.equals(STR_JAVA_LANG_SHORT)) {
						obj = new Short(strVal);
					} else if (className.equals(STR_JAVA_LANG_LONG)) {
						obj = new Long(strVal);
					} else if (className.equals(STR_JAVA_LANG_FLOAT)) {
						obj = new Float(strVal);
					} else if (className.equals(STR_JAVAX_EJB_EJBHOME)) {
						obj = g_rootCtx.lookup(strVal);
					} else if (className.equals("javax.ejb.EJBLocalHome")) {
						// Local homes are looked up under a prefix, e.g. "Cart" becomes
						// "EJBLocalHome/Cart".
						obj = g_rootCtx.lookup("EJBLocalHome/" + strVal);
					}
				} else if (value instanceof AgoResourceEnvRefInfo) {
					AgoResourceEnvRefInfo resRef = (AgoResourceEnvRefInfo) value;

					Object refVal = resRef.getInfo();

					// We have a resource environment ref - so do a lookup....

					Context ctx = new InitialContext();
					// The context is closed even when the lookup throws.
					try {
						obj = ctx.lookup((String) refVal);
					} finally {
						closeContext(ctx);
					}

				} else if (value instanceof AgoResourceRefInfo) {
					AgoResourceRefInfo resRef = (AgoResourceRefInfo) value;
					Object refVal = resRef.getInfo();

					if (resRef.getType().equals("javax.sql.DataSource")) {
						Context ctx = new InitialContext();
						AgDataSource ds = null;
						try {
							String refName = (String) refVal;
							// A relative name tries two places in order. For example, "orders"
							// tries "Databases/orders/DataSource" and then "JDBC/orders". A name
							// starting with "/" is looked up exactly as given.
							if (!refName.startsWith("/")) {
								String tryName = "Databases/" + refName + "/DataSource";
								try {
									ds = (AgDataSource) ctx.lookup(tryName);
								} catch (NameNotFoundException ex) {
								};
								// Only a missing first name falls through to the second lookup. A
								// NameNotFoundException from the second lookup propagates.
								if (ds == null) {
									tryName = "JDBC/" + refName;
									ds = (AgDataSource) ctx.lookup(tryName);
								}
							} else {
								ds = (AgDataSource) ctx.lookup(refName);
							}
							if (null != ds) {
								obj = ds.getDataSourceHandle(resRef);
							}
						} catch (ClassCastException ex) {
							// An object bound under the name that is not an AgDataSource ends up
							// reported as name not found.
							obj = null;
						} finally {
							closeContext(ctx);
						}

					} else if (resRef.getType().equals("java.net.URL")) {
						try {
							// Info that is not a String leaves obj null.
							if (refVal instanceof String) {
								obj = new URL((String) refVal);
							}
						} catch (MalformedURLException e) {
							throw new NameNotFoundException(
								JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND,
								name,
								e.getMessage()));
						}
					} else if (resRef.getType().equals("javax.mail.Session")) {

						// Null info gives a session with no properties and no authenticator. Info
						// of any other non-array type leaves obj null.
						if (refVal == null) {
							obj = Session.getInstance(new Properties(), null);
						} else if (refVal instanceof String[]) {
							String[] propArray = (String[]) refVal;
							// Entries are read as name/value pairs, and an odd trailing name is
							// dropped. For example, 5 entries give 2 properties.
							int propLen = (propArray.length % 2 == 0) ? propArray.length : propArray.length - 1;
							Properties props = new Properties();
							for (int i = 0; i < propLen; i += 2) {
								props.put(propArray[i], propArray[i +1]);
							}
							Authenticator auth = null;
							int refType = resRef.getAuthType();
							// Auth types 0 and 1 get an authenticator built from the properties
							if ((refType == 0) || (refType == 1)) {
								auth = new AgoAuthenticator(props);
							}
							obj = Session.getInstance(props, auth);
						}

					} else if (resRef.getType().equals("javax.jms.TopicConnectionFactory")) {
						try {
							obj = new AgJMSTopicConnectionFactory(resRef);
						} catch (JMSWrapperException JMSE) {
							throw new NamingException("Exception:" + JMSE);
						}

					} else if (resRef.getType().equals("javax.jms.QueueConnectionFactory")) {
						try {
							obj = new AgJMSQueueConnectionFactory(resRef);
						} catch (JMSWrapperException JMSE) {
							throw new NamingException("Exception:" + JMSE);
						}
					}

					else if (resRef.getType().equals("*CONNECTOR*")) {

						// A connector factory is returned straight away and skips the null check
						// below. NamingExceptions pass through unchanged, and any other exception
						// is wrapped with its root cause kept.
						try {
							AgConnectionManager cm =
								(AgConnectionManager) AgConnectorPoolSystemManager
									.getConnectorPoolSystemManager()
									.lookupFactory((String) refVal);
							if (null == cm) {
								throw new NamingException(
									JndiRsrc.getIC().buildMessage(JndiRsrc.CONNECTOR_CF_NOTFOUND, (String) refVal, null));
							}
							return cm.getConnectionFactory(resRef);
						} catch (NamingException e) {
							throw e;
						} catch (Exception e) {
							NamingException ex =
								new NamingException(
									JndiRsrc.getIC().buildMessage(
										JndiRsrc.CONNECTOR_CF_LOOKUP_ERROR,
										(String) refVal,
										e.getMessage()));
							ex.setRootCause(e);
							throw ex;
						}
					}
				}
			}

			// Every path that produced nothing ends here as a NameNotFoundException.
			if (obj == null) {
				throw new NameNotFoundException(JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND, name, null));
			}

			return obj;
		}
	}

	/**
	 * processEnvMeta.
	 * process any meta data to build the name class tuples if there are any
	 * children.
	 */
	private void processEnvMeta() {

		// This runs only for a parentless entry. That entry is replaced by the current thread's
		// java:comp/env meta data when there is some, and the SubContext attribute is rebuilt from
		// its children.
		if (m_Meta != null && m_Meta.getParent() == null) {

			AgMetaData envMeta = AmbryThread.getJavaCompEnvMeta();
			if (envMeta != null)
				m_Meta = envMeta;

			Vector attrElems = new Vector();

			// Get all the children of this meta data node and process them
			// Depending on having child nodes we can create and add attributes.
			// Supported classes are : EJBHome, Queue, Topic and any of the primitive
			// types and String

			MetaDataTypeEnumeration enumMeta = new MetaDataTypeEnumeration(m_Meta.getFirstChild(), null);

			while (enumMeta.hasMoreElements()) {
				AgMetaData metaChild = (AgMetaData) enumMeta.nextElement();
				String className = metaChild.getStringValue("ClassName", null);
				Object value = metaChild.getProperty("Value");

				// Children without a ClassName are skipped, so they cannot be resolved by
				// lookup_Ex.
				if (className != null) {
					// Create a tuple from the meta data properties...
					AgNameClassTuple nct =
						new AgNameClassTuple(metaChild.getStringValue("Name"), className, value);
					attrElems.add(nct);
				}
			}

			AgBasicAttribute childAttr = new AgBasicAttribute("SubContext", attrElems);
			m_defAttrs.put(childAttr);
		}
	}
}
