/*
 * Holds an entity's type code, name and webbase, all fixed at construction. Its only mutable state
 * is a changed flag that starts false, and toString reports the name with that flag.
 */
package com.syrorio.srv.dbtools;

class Entity
{
  private int m_type;

  private String m_name;
  private String m_webbase;
  private boolean m_changed;

  public Entity(int type, String entityName, String webbase)
  {
    m_type = type;
    m_name = entityName;
    m_webbase = webbase;
    m_changed = false;
  }

  public int getType()
  {
    return m_type;
  }

  public String getName()
  {
    return m_name;
  }

  public String getWebbase()
  {
    return m_webbase;
  }

  public boolean isChanged()
  {
    return m_changed;
  }

  public void setChanged(boolean changed)
  {
    m_changed = changed;
  }

  public String toString()
  {
    return m_name + ": changed = " + m_changed;
  }
}
