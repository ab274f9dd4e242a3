package com.syrorio.srv.compctx;

/**
 * Encapsulates resource reference information for a Java service.
 * <p>
 * This class not only provides a convenient type for passing around information, but
 * also allows type checking.
 *
 */
public class AgoResourceRefInfo {
  /** Constant for <code>javax.sql.DataSource</code> type */
  public static final String REF_DATASOURCE = "javax.sql.DataSource";

  /** Constant for Java Message Service Queue Connecton Factory type */
  public static final String REF_QUEUE_CONNECTION_FACTORY = "javax.jms.QueueConnectionFactory";

  /** Constant for Java Message Service Topic Connection Factory type */
  public static final String REF_TOPIC_CONNECTION_FACTORY = "javax.jms.TopicConnectionFactory";

  /** Constant for <code>javax.mail.Session</code> type */
  public static final String REF_MAIL_SESSION = "javax.mail.Session";

  /** Constant for <code>java.net.URL</code> type */
  public static final String REF_URL = "java.net.URL";

  /** Constant for resource management connector type */
  public static final String REF_CONNECTOR = "*CONNECTOR*";

  /** Keeps resource-dependent information.
   * <p>
   * For instance, for data sources, this holds the data source name (<code>String</code>).
   */
  private Object m_info;

  /** Type of the reference: data source, JavaMail session, URL, etc.
   *  <p>
   * Possible values are one of the following:
   * <ul>
   *  <li><code>javax.sql.DataSource</code>
   *  <li><code>javax.jms.QueueConnectionFactory</code>
   *  <li><code>javax.jms.TopicConnectionFactory</code>
   *  <li><code>javax.mail.Session</code>
   *  <li><code>java.net.URL</code>
   *  <li><code>*CONNECTOR*</code>
   * </ul>
   */
  private String m_type;

  /** Tells if the reference is managed by the container (signs on automatically) or by the service */
  private boolean m_isContainerManaged;

  /** Tells if connections to the resource are shared (if container manages them) */
  private boolean m_isConnShared;

  /** If service is to manage its resource, indicates a user name to sign on */
  private String m_user;

  /** If service is to manage its resource, indicates a password to sign on */
  private String m_password;

  /** Indicates a logical application name for resource */
  private String m_application;

  /** Constructor.
   * <p>
   * @param info Resource-specific information: data source name, connection factory name, target name, property file.
   * @param type Resource type, can't be null. See {@link #m_type} for possible values.
   * @param isContainerManaged If <code>true</code>, container signs on to the resource when it is granted to the client.
   *                           If <code>false</code>, service must sign on (even if using a pooled connection).
   * @param isConnShared If <code>true</code>, connections to the resource are shared, otherwise they are not.
   * @param application logical application name.
   */
  public AgoResourceRefInfo(Object info, String type, boolean isContainerManaged, boolean isConnShared, String application) {
    if (null == info) {
      throw new IllegalArgumentException(CompctxRsrc.getString(CompctxRsrc.RESREF_INFO_NOT_SPECIFIED));
    }

    // Type is accepted in any case but stored as given, so getType may differ in case from the
    // constants; compare it with equalsIgnoreCase, as AgResourceReferences does.
    if ((null == type) ||
         (! (type.equalsIgnoreCase(REF_DATASOURCE) ||
             type.equalsIgnoreCase(REF_CONNECTOR) ||
             type.equalsIgnoreCase(REF_QUEUE_CONNECTION_FACTORY) ||
             type.equalsIgnoreCase(REF_TOPIC_CONNECTION_FACTORY) ||
             type.equalsIgnoreCase(REF_MAIL_SESSION) ||
             type.equalsIgnoreCase(REF_URL) ) ) ) {
      throw new IllegalArgumentException(CompctxRsrc.getString(CompctxRsrc.RESREF_TYPE_INCORRECT));
    }

    // The application may be null. User and password start null and are set only through the
    // setters.
    m_info = info;
    m_type = type;
    m_isContainerManaged = isContainerManaged;
    m_isConnShared = isConnShared;
    m_application = application;
  }

  /** Returns resource specific information.
   * <p>
   * Refer to API of specific resource.
   */
  public Object getInfo() {
    return m_info;
  }

  /** Returns resource type.
   * <p>
   */
  public String getType() {
    return m_type;
  }

  /** Returns resource sign on authentication type.
   * @return 0 for container managed authentication, otherwise 1 for service authentication.
   */
  public int getAuthType() {
    // Example: a container-managed reference gives 0, a service-signed one gives 1.
    return ((m_isContainerManaged)?(0):(1));
  }

  /** Tells if connections are container managed.
   * <p>
   * This method tells the container whether to automatically sign on to the resource, or whether the service is to
   * do so manually:
   * <ul>
   *  <li><i>true</i>: the container signs on to the resource (automatically).
   *  <li><i>false</i>: the service signs on to the resource.
   * </ul>
   */
  public boolean isContainerManaged() {
    return m_isContainerManaged;
  }

  /** Tells if connections are shared.
   * <p>
   * @return <i>true</i>: connections to the resource can be shared.
   */
  public boolean isConnShared() {
    return m_isConnShared;
  }

  /** Returns logical application name.
   * <p>
   * @return application name.
   */
  public String getApplication() {
    return m_application;
  }

  /** Sets user name to sign to the resource.
   */
  public void setUser(String user) {
    m_user = user;
  }

  /** Returns user name to sign to the resource.
   */
  public String getUser() {
    return m_user;
  }

  /** Sets password to sign to the resource.
   */
  public void setPassword(String password) {
    m_password = password;
  }

  /** Returns password to sign to the resource.
   */
  public String getPassword() {
    return m_password;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // User and password are left out of this text.
    return "Resource Ref - type: " + m_type + ", info: " + m_info + ", container sign-on: " + m_isContainerManaged +
            ", shared: " + m_isConnShared + ", application: " + m_application;
  }
}
