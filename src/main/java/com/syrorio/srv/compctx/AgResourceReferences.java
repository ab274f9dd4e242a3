package com.syrorio.srv.compctx;

import com.syrorio.srv.rm.AgiRMConnectionFactory;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

/**
 * Information on resource references.
 *
 */
public class AgResourceReferences {

  /** Keeps references to resources
   */
  private Set m_references = new HashSet();

  /** Adds a reference to the list.
   * @param reference AgoResourceRefInfo object, can't be null.
   * @see AgoResourceRefInfo
   */
  public void addReference(AgoResourceRefInfo reference) {
    // AgoResourceRefInfo does not override equals or hashCode, so separate objects with the same
    // fields are all kept.
    m_references.add(reference);
  }

  /** Finds the resource reference specified by <i>info</i> and <i>type</i>.
   * <p>
   * @param info information specific to resource type, such as name of <code>DataSource</code>.
   * @param type reference type. Value of specific static fields contained in <code>AgoResourceRefInfo</code> class.
   * @return object containing encapsulated information, or <code>null</code> if none found.
   * @see AgoResourceRefInfo
   */
  public AgoResourceRefInfo getResourceReference(Object info, String type) {
    AgoResourceRefInfo ref = null;
    if (null != m_references) {
      AgoResourceRefInfo tempRef;
      for (Iterator iter = m_references.iterator(); iter.hasNext();) {
        tempRef = (AgoResourceRefInfo)iter.next();
        // Info is matched with equals and type ignoring case; a null type never matches. HashSet
        // order is unspecified, so among duplicates the one returned is arbitrary.
        if (tempRef.getInfo().equals(info) &&
            tempRef.getType().equalsIgnoreCase(type)) {
          ref = tempRef;
          break;
        }
      }
    }
    return ref;
  }

  /** Finds the connection factory resource reference specified by a <code>AgiRMConnectionFactory</code> object.
   * <p>
   * @param cf <code>AgiRMConnectionFactory</code> object.
   * @return object containing encapsulated information, or <code>null</code> if none found.
   * @see AgoResourceRefInfo
   * @see AgiRMConnectionFactory
   */
  public AgoResourceRefInfo getResourceReference(AgiRMConnectionFactory cf) {
    // cf must not be null; its name is matched as the info.
    return getResourceReference(cf.getName(), cf.getType());
  }

  /**
   * @see java.lang.Object#toString()
   */
  public String toString() {
    // Each reference is followed by a newline; an empty set yields only the header line.
    String str = "Resource references:\n";
    for (Iterator iter = m_references.iterator(); iter.hasNext();) {
      AgoResourceRefInfo ref = (AgoResourceRefInfo)iter.next();
      str += ref.toString() + "\n";
    }
    return str;
  }
}
