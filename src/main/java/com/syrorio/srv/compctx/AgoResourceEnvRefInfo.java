package com.syrorio.srv.compctx;

/**
 * Encapsulates information about an environment reference from a Java service.
 * <p>
 * This class not only provides a convenient type for passing around information, but
 * also allows type checking.
 *
 */
public class AgoResourceEnvRefInfo {
  /** Constant for <code>javax.jms.Topic</code> type */
  public static final String REF_TOPIC = "javax.jms.Topic";

  /** Constant for <code>javax.jms.Queue</code> type */
  public static final String REF_QUEUE = "javax.jms.Queue";

  /** Keeps resource-dependent information.
   */
  private Object m_info;

  /** Type of the reference.
   *  <p>
   * Possible values are one of the following:
   * <ul>
   *  <li>String constants defined in this class: <code>REF_TOPIC</code>, <code>REF_QUEUE</code>
   * </ul>
   */
  private String m_type;

  /** Constructor.
   * <p>
   * @param info Resource-specific information, can't be null.
   * @param type Resource type, can't be null. See {@link #m_type} for possible values.
   */
  public AgoResourceEnvRefInfo(Object info, String type) {
    // Type is checked before info, so with both null the message is RESENVREF_TYPE_INCORRECT.
    if (null == type) {
      throw new IllegalArgumentException(CompctxRsrc.getString(CompctxRsrc.RESENVREF_TYPE_INCORRECT));
    }
    if (null == info) {
      // A missing info reports that the info is not specified.
      throw new IllegalArgumentException(CompctxRsrc.getString(CompctxRsrc.RESENVREF_INFO_NOT_SPECIFIED));
    }

    // The match is exact and case-sensitive, unlike AgoResourceRefInfo, which ignores case.
    if ( !type.equals(REF_TOPIC) && !type.equals(REF_QUEUE) )
    {
      throw new IllegalArgumentException(CompctxRsrc.getString(CompctxRsrc.RESENVREF_TYPE_INCORRECT));
    }

    m_type = type;
    m_info = info;
  }

  /** Returns resource type.
   * <p>
   */
  public String getType() {
    return m_type;
  }

  /** Returns resource specific information.
   * <p>
   * Refer to API of specific resource.
   */
  public Object getInfo() {
    return m_info;
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    return "Resource Env Ref - type: " + m_type + ", info: " + m_info;
  }
}
