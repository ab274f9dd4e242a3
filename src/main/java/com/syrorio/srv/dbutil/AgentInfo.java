/*
 * Holds one agent's type, SID, name and metadata. The metadata is parsed from the given stream
 * once, in the constructor, and the getters return the stored values.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.InputStream;

public class AgentInfo
{
   String		m_type;
   int			m_sid;
   String		m_name;
   AgMetaData	m_meta;

   public AgentInfo(String type, int sid, String name, InputStream in)
   {
      m_type = type;
      m_sid = sid;
      m_name = name;
      m_meta = MetaDataParser.fromStreamNE(in);
   }

   public String
   getType()
   { return m_type; }

   public int
   getSid()
   { return m_sid; }

   public String
   getName()
   { return m_name; }

   public AgMetaData
   getMeta()
   { return m_meta; }
}
