/*
 * Builds an editable list of cipher suites for one server and one kind (rsa, dsa or corba) and
 * writes the enabled ones back to the server properties. init must run after construction to fill
 * the list. It takes the supported or CORBA suites from AgCipherSuitesSingleton, keeps those
 * matching the kind, and marks each one enabled if it appears in the configured or default list.
 * setElement toggles entries and keeps the enabled count in step. save joins the enabled values
 * with '|' and persists them through a webbase connection, restoring the old property value if
 * that fails.
 */
package com.syrorio.srv.resources;

import com.syrorio.shr.util.AgCipherSuitesSingleton;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.ambry.PropertiesHelper;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.http.httpd;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Vector;

public class CipherSuiteData 
{

    static final int gTYPE_NONE = 0;
    static final int gTYPE_RSA  = 1;
    static final int gTYPE_DSA  = 2;
    static final int gTYPE_CORBA= 3;
    /**
     * One of the gTYPE codes, fixed by the constructor; gTYPE_NONE makes init refuse.
     */
    int m_type;
    httpd m_server;
    /**
     * init never counts corba entries, because their flag is set without going through isEnabled.
     */
    int   m_numEnabled;

    Vector m_elements;
    /**
     * Set by setElement only when a flag actually changes.
     */
    boolean m_bChanged;

    /**
     * Property key that save writes; the constructor sets it only for rsa and dsa.
     */
    String    m_propName;


    private final short gRSAcipherSuites [] =
    {
		1, 2, 3, 4, 5, 8, 9, 10, 6,
		20, 21, 22, 47, 51, 53, 57, 98, 100
    };

    //
    // Returns even if the source of data fails. CipherSuiteData
    // never fails on creation alone.
    //
    public CipherSuiteData(String type, httpd server) {
				// Type matching ignores case. An unknown string gives gTYPE_NONE instead of an
				// error.
				if("rsa".equalsIgnoreCase(type)){
					m_type = gTYPE_RSA;
					m_propName  = "com.syrorio.srv.https.rsa_suites";
				} else if("dsa".equalsIgnoreCase(type)) {
						m_type = gTYPE_DSA;
						m_propName = "com.syrorio.srv.https.dsa_suites";
				} else if("corba".equalsIgnoreCase(type)) {
					m_type = gTYPE_CORBA;
				} else {
						m_type = gTYPE_NONE;
				} // if-end

				m_server = server;

				m_elements   = new Vector();
				m_numEnabled = 0;
				m_bChanged   = false;
    }

    public boolean init ()
    {

		// Returns false for an unknown type or a missing server, leaving the list empty.
		if ( m_type == gTYPE_NONE || m_server == null )
			return false;

		String sType = (m_type == gTYPE_RSA) ? "rsa"
			: ((m_type == gTYPE_DSA) ? "dsa" : "corba" );

		String sList[]  = null ;
		short[] desSuites = null ;
		short[] cs = null;

		if(m_type==gTYPE_CORBA)
			{ cs = AgCipherSuitesSingleton.getCORBACipherSuites();
			} else {
			cs = AgCipherSuitesSingleton.getSupportedCS();
			}

		// Configured suite lists are read only for rsa and dsa; corba has none.
		if(m_type==gTYPE_RSA){
			sList = m_server.getProperties().getStringArray(m_server, "com.syrorio.srv.https.rsa_suites", null);
		}
		else
			if(m_type==gTYPE_DSA){
				sList = m_server.getProperties().getStringArray(m_server, "com.syrorio.srv.https.dsa_suites", null);
			}

		if(sList!=null){
			desSuites = new short[sList.length];
			// Each string goes through Integer.decode, so "10", "0xA" and "012" all give 10. A
			// malformed entry throws NumberFormatException out of init.
			for(int i=0; i<sList.length; i++)
				{ desSuites[i] = Integer.decode(sList[i]).shortValue();
				}
		} else {
			// Without a configured list, the defaults from AgCipherSuitesSingleton decide which
			// suites start enabled.
			desSuites = AgCipherSuitesSingleton.getDefaultCS();
		}

		for(int i=0; i<cs.length; i++)
		{
		boolean isRSA = false;
		boolean isDSA = false;
		if(m_type!=gTYPE_CORBA)
		{
			isRSA = AgCipherSuitesSingleton.isRSA(cs[i]);
			isDSA = AgCipherSuitesSingleton.isDSA(cs[i]);
		}
		// rsa keeps the suites the singleton reports as RSA, dsa keeps those it reports as DSA,
		// and corba keeps every CORBA suite, always enabled.
		if ( ((gTYPE_RSA == m_type) && (isRSA)) || ((gTYPE_DSA == m_type) && (isDSA)) || (gTYPE_CORBA == m_type) )
			{
			Boolean enabled = Boolean.TRUE;
			if(gTYPE_CORBA!=m_type){
				enabled =  isEnabled(desSuites,cs[i]);
				// The identity comparison holds because isEnabled returns only the Boolean.TRUE or
				// Boolean.FALSE constants.
				if(enabled==Boolean.TRUE) m_numEnabled++;
			}
			m_elements.addElement(new CipherSuiteEntry(cs[i], getCipherSuiteName(cs[i]), getCipherSuiteDescription(cs[i]),  sType, enabled));
			}
		}
		return true;
    }

    public Enumeration enumerateElements ()
    {
		return m_elements.elements();
    }

    /**
     * Finds the first entry whose name matches, ignoring case. Only if its flag differs does it
     * replace the entry with a new one, adjust the count and mark the data changed. Unknown names
     * change nothing.
     */
    public void setElement (String name, Boolean enabled)
    {
	boolean bRet = false;
	for(int i = 0; i < m_elements.size(); i++ ) {
	    CipherSuiteEntry cse = ((CipherSuiteEntry) m_elements.elementAt(i));
	    if( cse.getName().equalsIgnoreCase(name) ) {
		if ( !cse.getEnabled().equals(enabled) ) {
		    CipherSuiteEntry new_cse = new CipherSuiteEntry(
								    cse.getValue(), 
								    cse.getName(), 
								    cse.getDescription(), 
								    cse.getType(), 
								    enabled 
								    );

		    m_elements.set(i,new_cse);

		    if ( enabled.booleanValue() ) {
			m_numEnabled += 1;
		    } else {
			m_numEnabled -= 1;
		    }
		    m_bChanged = true;
		} // end if not equal
		break;
	    } // end if value match
	} // end for m_elements.size
    } // end setElement	
    

    public int getNumEnabled ()
    {
		return m_numEnabled;
    }

    
    /**
     * Joins enabled values in list order; with entries 4, 5 and 10 enabled, the stored value is
     * "4|5|10". With none enabled, the empty string is stored.
     */
    public void save()
		throws IOException, SQLException {
		String newValue = "";
		StringBuffer buf = new StringBuffer();
		Enumeration enumeration = enumerateElements();
		while (enumeration.hasMoreElements()) {
			CipherSuiteEntry cse = (CipherSuiteEntry) enumeration.nextElement();
			if (cse.getEnabled()) {
				if (buf.length() > 0) buf.append('|');
				buf.append(cse.getValue());
			} // if enabled
		} // for each cipher suite
		if (buf.length() > 0) newValue = buf.toString();
		DaemonProperties props = m_server.getProperties();
		// The old value is captured before it is overwritten, so a failed persist can put it back.
		String oldValue = props.getProperty(props.getPropertyName(m_server, m_propName));
		// The in-memory property changes first; the database write follows.
		props.putValue(m_server, m_propName, newValue);
		// persist the properties; restore the old value if that fails
		try{
			AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
			AgConnection dbConn = null;
			try{
				dbConn = webmaster.getConnection();
				PropertiesHelper ph = new PropertiesHelper(m_server.getClusterID(), m_server.getName(), props);
				ph.save(dbConn);
			} finally {
				// The connection goes back to the webbase whether or not the save succeeded.
				if (null != dbConn) webmaster.releaseConnection(dbConn);
			}
		} catch(IOException ex){
			props.putValue(m_server, m_propName, oldValue);
			throw ex;
		} catch (SQLException ex){
			props.putValue(m_server, m_propName, oldValue);
			throw ex;
		} 
	} // save

    /**
     * A null list enables every suite; otherwise membership is found by a linear scan.
     */
    private Boolean isEnabled(short[] desSuites, short val){ 
		if(desSuites==null)
			return Boolean.TRUE;
		for(int i=0; i<desSuites.length; i++)
			if(desSuites[i]==val){
				return Boolean.TRUE;
			}
		return Boolean.FALSE;
    }



    public static String getCipherSuiteName(short cipherVal)
    {
		AgCipherSuitesSingleton ciphersingle = AgCipherSuitesSingleton.getCipherSuitesSingleton();
        return ciphersingle.getCipherSuiteName(cipherVal);
    }
    
    public static String getCipherSuiteDescription(short cipherVal)
    {
		AgCipherSuitesSingleton ciphersingle = AgCipherSuitesSingleton.getCipherSuitesSingleton();
        return ciphersingle.getCipherSuiteDesc(cipherVal);
    }
    
    /**
     * The suite value is used as an index into the table. For example, 4 returns 128, while a
     * negative value or one at or past the table length returns -1.
     */
    public static int getCipherSuiteEncLevel(short cipherVal)
    {
	// encryption strength in bits, indexed by cipher suite value; -1 if unknown
	int encLevelArray[] = {
	    -1, 0, 0, 40, 128, 128, 40, -1, 40, 56, 168, -1, -1, -1, -1, -1, -1, 40, 56, 168, 40, 56,
	    168, 40, 128, 40, 56, 168, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	    128, -1, -1, 128, 128, 128, 256, -1, -1, 256, 256, 256, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	    -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
	    -1, 56, 56, 56, 56, 128
	};

	if (cipherVal < 0 || cipherVal >= encLevelArray.length)
	    return -1;
	else
	    return encLevelArray[cipherVal];
	    }

}
