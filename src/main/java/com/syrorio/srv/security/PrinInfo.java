/*
 * Holds one principal's name, authority, realm, type and UUID string in public fields, plus a
 * delete flag the constructor always clears.
 */
package com.syrorio.srv.security;

class PrinInfo
{
   public String  m_Name      = null;
   public String  m_Authority = null;
   public String  m_Realm     = null;

   /**
    * These defaults are replaced at once, because the only constructor assigns every field.
    */
   public int     m_Type      = -1;
   public String  m_uuid      = null;
   public boolean m_delete    = false;

   PrinInfo( String name, String auth, String realm, int type, String uuid )
   {
      m_Name = name;
      m_Authority = auth;
      m_Realm = realm;
      m_Type = type;
      m_uuid = uuid;
      m_delete = false;
   }
}
