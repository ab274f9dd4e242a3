package com.syrorio.jdbc.oracle8;

import java.io.InputStream;
import java.io.Reader;
import java.sql.SQLException;

/**
 * This class holds information that is used during the update method
 * of ResultSet
 */
class ResultSetUpdateValue 
{
    /**
     * Each constructor sets exactly one target and its matching source. The other pair stays null,
     * and update() uses that to choose which one to write.
     */
    private Clob            m_clbTarget;
    private Blob            m_blbTarget;
	private Reader                    m_rdrValueToWrite;
	private InputStream                    m_strmValueToWrite;
	private int m_length;
    
   /**
    * Constructor for use with CLOB.
	*
    * @param clbTarget CLOB
	* @param rdrValueToWrite Reader containing value to write to CLOB
    * @param length Number of characters to write.
	*/
	public ResultSetUpdateValue(Clob clbTarget, Reader rdrValueToWrite, int length) 
	{
        m_clbTarget               = clbTarget; 
        m_rdrValueToWrite         = rdrValueToWrite;
		m_length                  = length;
    }

   /**
    * Constructor for use with BLOB.
	*
    * @param blbTarget BLOB
	* @param strmValueToWrite InputStream containing value to write to BLOB
    * @param length Number of bytes to write.
	*/
	public ResultSetUpdateValue(Blob blbTarget, InputStream strmValueToWrite, int length) 
	{
        m_blbTarget               = blbTarget; 
        m_strmValueToWrite        = strmValueToWrite;
		m_length                  = length;
    }

   /**
    * Writes the stored value into the Blob or Clob
	*
	* @return true if the update succeeds, otherwise false
	* @exception SQLException if an error occurs at the JDBC layer
	*/
	public boolean update() throws SQLException 
	{
        // update() reports false only when neither target was given, which happens when the
        // constructor received a null Clob or Blob. Failures while writing surface as exceptions,
        // not as false.
        boolean updated = true;

        if (m_clbTarget != null) {
            // The stored length bounds the write: characters for a Clob, bytes for a Blob.
            m_clbTarget.update(m_rdrValueToWrite, m_length);
        } else if (m_blbTarget != null) {
            m_blbTarget.update(m_strmValueToWrite, m_length);
        } else {
            updated = false;
        }

        return updated;
    }
}
