/*
 * Holds one cache entry's content as a byte array in memory, filled from a byte buffer or a stream
 * and served back as a fresh stream on each read.
 */
package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Entry into a cache
 *
 */
public class AgMemoryContentCacheEntry extends AgContentCacheEntry {
  private byte[] m_contents = null;

  public AgMemoryContentCacheEntry(AgContentCacheDesc desc, AgContentCacheHolder holder, long contentSize){
	super(desc, holder, contentSize);
  }
  
  public void setContents(AgByteBuffer contents){
	m_contents = contents.toByteArray();
	if(m_contents.length != m_contentSize){
	  throw new RuntimeException("Content size mismatch!");
	}
  }

  public void setContents( InputStream contents )
	  throws java.io.IOException {
	m_contents = new byte[(int) m_contentSize];
	int offset = 0;
	int bytesRead = 0;

	// read may return fewer bytes than asked, so this loops until the size is reached or the
	// stream ends; a 10-byte entry fed 7 bytes stops at offset 7 and throws.
	while ( m_contentSize > offset ) {
	  bytesRead = contents.read(m_contents, offset, (int) (m_contentSize - offset));
	  if ( bytesRead == -1) {
		break;
	  }
	  offset += bytesRead;
	}
	if(offset != m_contentSize){
	  throw new RuntimeException("Content size mismatch!");
	}
  }

  public InputStream getContents(){
	// Returns null when nothing is stored or the descriptor is disabled.
	if(m_contents != null && m_descriptor.isEnabled()){
	  return new ByteArrayInputStream(m_contents);
	} else {
	  return null;
	}
  }
}
