/*
 * Describes a deployed resource adapter: its name, managed connection factory, reauthentication
 * flag, transaction support level, owning application and resource URL. getAdminProperties renders
 * these as a tree of Property entries for administration. getClassLoader finds the adapter's RAR
 * resource under the web root by its URL and returns that resource's class loader.
 */
package com.syrorio.srv.connector;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.resources.AgDirectoryResource;
import com.syrorio.srv.resources.AgRARResource;
import com.syrorio.srv.resources.HTTPResource;

public class AgEISResourceAdapter {
  /**
   * The only transaction support levels the constructor accepts; any other value throws
   * IllegalArgumentException.
   */
  public static final int NO_TRANSACTION = 0;
  public static final int LOCAL_TRANSACTION = 1;
  public static final int XA_TRANSACTION = 2;
  
  private String m_name = null;
  private String m_mcf = null;
  private boolean m_reauthSupported = false;
  /**
   * The -1 default never survives construction, because the constructor stores only 0, 1 or 2.
   */
  private int m_txSupportType = -1;
  private String m_resourceURL = null;
  private String m_appName = null;
  private String m_displayName = null;
  private String m_description = null;
  private AgMetaData m_configProps = null;

  public AgEISResourceAdapter(String name, String mcf, boolean reauthSupported,
                              int txSupportType, String appName, String resourceURL,
                              String displayName, String description, AgMetaData configProps) {
    // Name, factory and resource URL are required, while the application name, display name,
    // description and config properties may be null.
    if ((null == name) || (null == mcf) || (null == resourceURL)) {
      throw new IllegalArgumentException();
    }
    switch (txSupportType) {
      case NO_TRANSACTION:
      case LOCAL_TRANSACTION:
      case XA_TRANSACTION:
        break;
      default:
        throw new IllegalArgumentException();
    }
    
    m_name = name;
    m_mcf = mcf;
    m_reauthSupported = reauthSupported;
    m_txSupportType = txSupportType;
    m_appName = appName;
    m_resourceURL = resourceURL;
    m_displayName = displayName;
    m_description = description;
    m_configProps = configProps;
  }

  public String getName() {
    return m_name;
  }

  public String getApplicationName() {
    return m_appName;
  }

  /**
   * An adapter with no owning application counts as standalone.
   */
  public boolean isStandAlone() {
    return (null == m_appName);
  }

  public int getTransactionSupportType() {
    return m_txSupportType;
  }

  public boolean isReauthenticationSupported() {
    return m_reauthSupported;
  }

  public String getManagedConnectionFactory() {
    return m_mcf;
  }

  public String getDisplayName() {
    return m_displayName;
  }

  public String getDescription() {
    return m_description;
  }

  /**
   * Builds a new tree on each call, holding five Property entries followed by the config
   * properties as one child when they are present. For example, LOCAL_TRANSACTION with
   * reauthentication off gives the values "LocalTransaction" and "false".
   */
  public AgMetaData getAdminProperties() {
    AgMetaData props = new AgMetaData();
    
    setProperty(props, "AppName", m_appName);
    setProperty(props, "DisplayName", m_displayName);
    setProperty(props, "Description", m_description);
    String txType = null;
    if (m_txSupportType ==  NO_TRANSACTION) 
      txType = "NoTransaction";
    else  if (m_txSupportType ==  LOCAL_TRANSACTION) 
      txType = "LocalTransaction";
    else if (m_txSupportType ==  XA_TRANSACTION)
      txType = "XATransaction"; 
    setProperty(props, "TransactionSupport", txType);
    setProperty(props, "ReauthenticationSupport", new Boolean(m_reauthSupported).toString());

    if(null != m_configProps)
      props.addChild(m_configProps);

    return props;
  }

  /**
   * Adds one child of type Property with Name and Value attributes to the given tree.
   */
  private void setProperty(AgMetaData props, String name, String value) {
    AgMetaData prop = props.addChild();
    prop.setType("Property");
    prop.setProperty("Name", name);
    prop.setProperty("Value", value);
  }

  public String getResourceURL() {
    return m_resourceURL;
  }
  /**
   * Throws an Exception with message 38 when the URL finds no resource or the resource has no
   * class loader.
   */
  public ClassLoader getClassLoader() throws Exception {
    AgDirectoryResource root = 
      (AgDirectoryResource)AgWebbaseMgr.getWebbaseMgr().getWebmaster().getRootResource();
    AgRARResource resource = (AgRARResource)HTTPResource.lookupResource(root,
                                                                        m_resourceURL);
    
    ClassLoader loader = null;
    if (null != resource) {
      loader = resource.getClassLoader();
    }
    
    if (null == loader) {
      throw new Exception(ConnectorRsrc
                          .getString(38));
    }
    return loader;
  }
}
