package com.syrorio.srv.http;

import com.syrorio.srv.dbutil.AgUserLicenseBase;
import com.syrorio.srv.dbutil.AgUserLicenseException;

/**
 * STAND-IN for the user licence of a server: a licence string read and checked. The rules that
 * make a string a valid licence of a given type are not part of this code, so the check refuses
 * every string; no licence can be added, and the licence check stays in force.
 */
public class AgUserLicense extends AgUserLicenseBase
{
    /** The licence string. */
    public String m_license;
    /** The serial number of the licence. */
    public String m_serialNum;
    /** The kind of licence (10 evaluation, 11 non-commercial, other values commercial). */
    public int m_licType;

    /**
     * @throws AgUserLicenseException always: the string is not a licence this server accepts
     */
    public AgUserLicense(String license) throws AgUserLicenseException
    {
        throw new AgUserLicenseException("Invalid license: " + license);
    }

    /** Whether the licence is for the named server: no licence is, as none is accepted. */
    public boolean serverNameMatch(String serverName)
    {
        return false;
    }
}
