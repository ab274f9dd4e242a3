package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgMetaData;

import java.util.Enumeration;

/**
 * MDEnumerator is a class that enumerates all the meta objects
 * of a particular type.
 */
 
public class MDEnumerator implements Enumeration {

    private AgMetaData  m_rootMeta;
	private AgMetaData  m_nextMeta;
	private String      m_type;

	public MDEnumerator(AgMetaData root, String type) {
	    m_rootMeta = root;
	    m_type = type;
        setNextMeta(root.getFirstChild());
	}

    /**
     * A null m_type matches every sibling. Otherwise siblings are skipped until one's type equals
     * m_type, ignoring case. The walk ends at null when nothing matches.
     */
    private void setNextMeta(AgMetaData meta) {
        m_nextMeta = meta;
        // Advance siblings until right type found
        while ( null != m_nextMeta ) {
            if (null == m_type)
                break;
            if (  m_type.equalsIgnoreCase( m_nextMeta.getType() ) )
                break;
            m_nextMeta = m_nextMeta.getNextMetaData();
        }
    }

	public boolean hasMoreElements() {
    	return ( null != m_nextMeta );
	}
	
	/**
	 * Call this only while hasMoreElements is true, because m is dereferenced to find the next
	 * match.
	 */
	public Object  nextElement() {
	    AgMetaData m = m_nextMeta;
        setNextMeta(m.getNextMetaData());
	    return m;
	}
}
