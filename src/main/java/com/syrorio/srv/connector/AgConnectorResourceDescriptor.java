/*
 * Abstract key for a pooled connector connection, built either from a security Subject or from
 * ConnectionRequestInfo. Subclasses define equality. hashCode uses the subject first, then the
 * request info, and gives 0 when neither is set.
 */
package com.syrorio.srv.connector;

import com.syrorio.srv.resourcepool.AgMatchedResourceDescriptor;
import com.syrorio.srv.resourcepool.AgiResourceAdapter;

import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

public abstract class AgConnectorResourceDescriptor extends AgMatchedResourceDescriptor {
  private ConnectionRequestInfo m_cxRequestInfo;
  private Subject m_subject;

  public AgConnectorResourceDescriptor(ConnectionRequestInfo cxRequestInfo, AgiResourceAdapter adapter) {
    super(adapter);
    m_cxRequestInfo = cxRequestInfo;
  }

  /**
   * A null subject is rejected here, while the request-info constructor accepts a null value.
   */
  public AgConnectorResourceDescriptor(Subject subject, AgiResourceAdapter adapter) {
    super(adapter);
    if (null == subject) {
      throw new IllegalArgumentException();
    }
    m_subject = subject;
  }

  public Subject getSubject() {
    return m_subject;
  }

  public ConnectionRequestInfo getConnectionRequestInfo() {
    return m_cxRequestInfo;
  }
  
  public abstract boolean equals(Object obj);

  public int hashCode() {
    if (null != m_subject) {
      return m_subject.hashCode();
    } else if (null != m_cxRequestInfo) {
      return m_cxRequestInfo.hashCode();
    }
    return 0;
  }
}
