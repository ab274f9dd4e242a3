/*
 * Descriptor for adapters that do not reauthenticate. Two descriptors match only when they are of
 * the same class and have equal subjects or, when this one has no subject, equal request info.
 */
package com.syrorio.srv.connector;

import com.syrorio.srv.resourcepool.AgiResourceAdapter;

import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

public class AgNonReauthResourceDescriptor
  extends AgConnectorResourceDescriptor {
  public AgNonReauthResourceDescriptor(ConnectionRequestInfo cxRequestInfo,
                                       AgiResourceAdapter adapter) {
    super(cxRequestInfo, adapter);
  }
  
  public AgNonReauthResourceDescriptor(Subject subject,
                                       AgiResourceAdapter adapter) {
    super(subject, adapter);
  }
  
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    
    if (null == obj || obj.getClass() != this.getClass()) {
      return false;
    }
    
    AgNonReauthResourceDescriptor other =
      (AgNonReauthResourceDescriptor)obj;

    // Checks follow the same order as the base hashCode, subject first and then request info. When
    // this descriptor has neither set, any descriptor of the same class is equal to it, for
    // example two built with null request info.
    if (this.getSubject() != null) {
      return this.getSubject().equals(other.getSubject());
    } else if (this.getConnectionRequestInfo() != null) {
      return this.getConnectionRequestInfo().equals(other
                                                    .getConnectionRequestInfo());
    }
    
    return true;
  }
}
