package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.adminapi.AgiAdmCertificate;
import java.io.Serializable;

/**
 * A certificate of the server's store (a CA certificate or a DSA/RSA server certificate), read
 * from the metadata CertificateHelper lists: its "Id" and its "Name" fields (fingerprint,
 * start date, expiration date, subject and issuer fields, the PEM text, whether it matches).
 */
public class PvAdmCertificate implements AgiAdmCertificate, Serializable
{
    private String m_type;
    private int m_id;
    private String[] m_fields;

    /** type: "CA_Certificate", "Server_Certificate_DSA" or "Server_Certificate_RSA". */
    public PvAdmCertificate(String type)
    {
        m_type = type;
    }

    public void initFromMetaData(AgMetaData meta)
    {
        m_id = meta.getIntValue("Id", -1);
        m_fields = (String[]) meta.getProperty("Name");
    }

    public int getID()
    {
        return m_id;
    }

    public String getStartDate()
    {
        return m_fields[1];
    }

    public String getExpirationDate()
    {
        return m_fields[2];
    }
}
