package com.syrorio.srv.agents;

import com.syrorio.rt.util.UUID;

/**
 * The <code>AgoUUID</code> class represents an immutable universally unique
 * identifier. It is simply an instance of the UUID class 
 */
public class AgoUUID {
  private UUID m_uuid;
  
  /**
   * Wraps the given UUID.
   */
  public AgoUUID(UUID uuid){
    // A null uuid is stored as is, and toString then throws NullPointerException.
    m_uuid = uuid;
  }

  /**
   * Returns a newly generated AgoUUID.
   * @return AgoUUID
   */
  public static AgoUUID generate() {
    // Each call wraps a freshly generated UUID.
    return new AgoUUID(UUID.generate());
  }

  /**
   * Converts a string into a UUID.  The string must be in the 
   * format produced by UUID.toString.
   * @return UUID
   */
  public static AgoUUID generateUUIDFromString(java.lang.String uuidStr) throws Exception {
    // Parsing is done by UUID. Any failure it raises reaches the caller through the throws clause.
    return new AgoUUID(UUID.generateUUIDFromString(uuidStr));
  }

  /**
   *  This convenience function converts the UUID to an 
   *  adapted String format.
   * @return String
   */
  public String toString() {
    return m_uuid.toString();
  }
  
  /**
   * Compares the wrapped UUID with the given object.
   * @return boolean
   */
  public boolean equals(Object obj) {
    // Another AgoUUID is compared by the UUID it wraps; any other obj is passed unchanged to the
    // wrapped UUID's equals.
    return m_uuid.equals(obj instanceof AgoUUID ? ((AgoUUID) obj).m_uuid : obj);
  }

  /**
   * Returns the wrapped UUID's hash code, so equal AgoUUIDs hash alike.
   * @return int
   */
  public int hashCode() {
    return m_uuid.hashCode();
  }
  
  /**
   * Returns the wrapped UUID.
   * @return UUID
   */
  public UUID getUUID() {
    return m_uuid;
  }
}
