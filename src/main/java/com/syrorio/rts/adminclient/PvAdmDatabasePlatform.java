package com.syrorio.rts.adminclient;

import com.syrorio.rts.adminapi.AgiAdmDatabasePlatform;
import java.io.Serializable;

/** A database platform the server supports, with one of its driver sets. */
public class PvAdmDatabasePlatform implements AgiAdmDatabasePlatform, Serializable
{
    private String m_name;
    private String m_jdbcDriver;
    private String m_dbDriver;
    private String m_ldsKey;
    private String m_driverSet;
    private String m_jdbcUrlHint;
    private boolean m_dualDatabaseModeEnforced;
    private String m_driverVersion;

    public PvAdmDatabasePlatform(String name, String jdbcDriver, String dbDriver, String ldsKey,
                                 String driverSet, String jdbcUrlHint,
                                 boolean dualDatabaseModeEnforced, String driverVersion)
    {
        m_name = name;
        m_jdbcDriver = jdbcDriver;
        m_dbDriver = dbDriver;
        m_ldsKey = ldsKey;
        m_driverSet = driverSet;
        m_jdbcUrlHint = jdbcUrlHint;
        m_dualDatabaseModeEnforced = dualDatabaseModeEnforced;
        m_driverVersion = driverVersion;
    }

    public String getName() { return m_name; }

    public String getDefaultJdbcDriver() { return m_jdbcDriver; }

    public String getDefaultDatabaseDriver() { return m_dbDriver; }

    public String getLdsKey() { return m_ldsKey; }

    public String getDriverSet() { return m_driverSet; }

    public String getJdbcUrlHint() { return m_jdbcUrlHint; }

    public boolean isDualDatabaseModeEnforced() { return m_dualDatabaseModeEnforced; }

    /** The JDBC version of the driver set, "1.0" or "2.0". */
    public String getDriverVersion() { return m_driverVersion; }

    /**
     * Names the platform and driver set: a platform is listed once per driver set, each with its
     * own LDS key, so the pair tells them apart and sorts them by platform.
     */
    public String getUniqueName()
    {
        return getClass().getName() + ":" + m_name + ":" + m_ldsKey;
    }
}
