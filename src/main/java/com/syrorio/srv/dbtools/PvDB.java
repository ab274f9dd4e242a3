/*
 * Holds one database registration: name, description, JDBC URL, URL attributes and driver,
 * database driver, creation and modification timestamps, a root resource SID, and an optional
 * PvODBC record. The constructor fills every field except the ODBC one, which can only be set
 * through setODBCSrc. dump writes the fields as labelled rows between two separator lines, and
 * each row is formatted by prettyPrint in one static buffer.
 */
package com.syrorio.srv.dbtools;

import java.io.PrintStream;
import java.sql.Timestamp;

class PvDB
{
    String   m_name;
    String   m_desc;
    String   m_jdbcURL;
    String   m_jdbcURLAttr;
    String   m_jdbcDriver;
    String   m_dbDriver;
    Timestamp m_dateCreated;
    Timestamp m_lastModified;
    Integer  m_rootResrcSID;
    /**
     * This field is not set by the constructor and stays null until setODBCSrc is called.
     */
    PvODBC   m_odbc;

   /**
    * PvDB Constructor
    */
    public PvDB(String name, String desc, String jdbcURL, String jdbcURLAttr, String jdbcDriver, String dbDriver,
                Timestamp dateCreated, Timestamp lastModified, Integer rootResrcSID)
    {
        m_name          = name;
        m_desc          = desc;
        m_jdbcURL       = jdbcURL;
        m_jdbcURLAttr   = jdbcURLAttr;
        m_jdbcDriver    = jdbcDriver;
        m_dbDriver      = dbDriver;
        m_dateCreated   = dateCreated;
        m_lastModified  = lastModified;
        m_rootResrcSID  = rootResrcSID;
    }

    public void      setName         (String name)       { m_name = name; }
    public String    getName         ()                  { return m_name; }
    public void      setDesc         (String desc)       { m_desc = desc; }
    public String    getDesc         ()                  { return m_desc; }
    public void      setJdbcURL      (String url)        { m_jdbcURL = url; }
    public String    getJdbcURL      ()                  { return m_jdbcURL; }
    public void      setJdbcURLAttr  (String attr)       { m_jdbcURLAttr = attr; }
    public String    getJdbcURLAttr  ()                  { return m_jdbcURLAttr; }
    public void      setJdbcDriver   (String driver)     { m_jdbcDriver = driver; }
    public String    getJdbcDriver   ()                  { return m_jdbcDriver; }
    public void      setDBDriver     (String dbDriver)   { m_dbDriver = dbDriver; }
    public String    getDBDriver     ()                  { return m_dbDriver; }
    public void      setDateCreated  (Timestamp cdate)   { m_dateCreated = cdate; }
    public Timestamp getDateCreated  ()                  { return m_dateCreated; }
    public void      setLastModified (Timestamp last)    { m_lastModified = last; }
    public Timestamp getLastModified ()                  { return m_lastModified; }
    public void      setRootResrcSID (Integer sid)       { m_rootResrcSID = sid; }
    public Integer   getRootResrcSID ()                  { return m_rootResrcSID; }
    public void      setODBCSrc      (PvODBC odbc)       { m_odbc = odbc; }
    /**
     * This getter returns the value stored by setODBCSrc.
     */
    public PvODBC    getODBCSrv      ()                  { return m_odbc; }

    /**
     * One buffer is shared by every instance and reused by each prettyPrint call, so a row is
     * built, printed and then cleared before the next one starts.
     */
    static StringBuffer g_buf = new StringBuffer();

    private void prettyPrint(PrintStream pout, String hdr, int hdrLen, Object val)
    {
        // The buffer must be emptied first because it still holds the previous row.
        g_buf.setLength(0); // clear the buffer and reset
        g_buf.append("\t");
        g_buf.append(hdr);
        g_buf.append("                          ");
        // This pads or cuts the tab plus header to hdrLen characters. For example, a tab plus
        // "Database" is 9 characters, 26 spaces make it 35, and cutting to 20 leaves the header
        // padded out to a 20-character column. A tab plus "Jdbc URL Attributes" is exactly 20, so
        // it just fits.
        g_buf.setLength(hdrLen);
        g_buf.append(": ");
        // A null value prints as nothing after the colon, so an unset field still gets its row.
        if (null != val) g_buf.append(val.toString());
        pout.println(g_buf.toString());
    }

    public void dump(PrintStream pout)
    {
        pout.println("\t===============================================");
        prettyPrint(pout, "Database",               20, m_name);
        prettyPrint(pout, "Description",            20, m_desc );
        prettyPrint(pout, "Jdbc URL",               20, m_jdbcURL); 
        prettyPrint(pout, "Jdbc URL Attributes",    20, m_jdbcURLAttr); 
        prettyPrint(pout, "Jdbc Driver",            20, m_jdbcDriver); 
        prettyPrint(pout, "Ag Database Driver",     20, m_dbDriver);
        prettyPrint(pout, "Date Created",           20, m_dateCreated);
        prettyPrint(pout, "Date Last Modified",     20, m_lastModified);
        prettyPrint(pout, "Root Resource SID",      20, m_rootResrcSID);
        pout.println("\t===============================================");
    }
}
