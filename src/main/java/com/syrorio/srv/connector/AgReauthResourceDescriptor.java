package com.syrorio.srv.connector;

import com.syrorio.srv.resourcepool.AgiResourceAdapter;

import javax.resource.spi.ConnectionRequestInfo;
import javax.security.auth.Subject;

/**
 * Descriptor for resource adapters that support reauthentication: any pooled
 * connection can serve any subject or request info, so all descriptors of this
 * class match one another and share one subpool.
 */
public class AgReauthResourceDescriptor
  extends AgConnectorResourceDescriptor {
  public AgReauthResourceDescriptor(ConnectionRequestInfo cxRequestInfo,
                                    AgiResourceAdapter adapter) {
    super(cxRequestInfo, adapter);
  }

  public AgReauthResourceDescriptor(Subject subject,
                                    AgiResourceAdapter adapter) {
    super(subject, adapter);
  }

  public boolean equals(Object obj) {
    return null != obj && obj.getClass() == this.getClass();
  }

  public int hashCode() {
    return getClass().hashCode();
  }
}
