package com.syrorio.rts.adminapi;

/** A database platform the server supports, with its drivers, as AgiAdmServer lists them. */
public interface AgiAdmDatabasePlatform
{
    public String getName();

    public String getDefaultJdbcDriver();

    public String getDefaultDatabaseDriver();

    public String getDriverSet();

    public String getDriverVersion();

    public String getJdbcUrlHint();

    public String getLdsKey();

    /** True when the platform can only hold the system and the data tables in two databases. */
    public boolean isDualDatabaseModeEnforced();
}
