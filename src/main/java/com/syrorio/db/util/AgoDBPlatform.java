/*
 * Holds the configuration of one database platform and driver pair, read from two metadata objects
 * passed to init. init must run first, because every other method reads the fields it fills. init
 * builds the table-column and foreign-key name maps, the exclusion filter, the default driver
 * names and the data source class names, and it rejects incomplete or conflicting settings. The
 * generators and the connection manager are created by reflection on the first call to their
 * getters. The option lookups return their defaults until one of those getters has loaded the
 * OPTIONS child.
 */
package com.syrorio.db.util;

import com.syrorio.db.api.AgiDBPlatform;
import com.syrorio.db.api.AgiJdbc20DataSourceFactory;
import com.syrorio.db.api.AgiJdbcConnMgr;
import com.syrorio.db.api.AgiSqlDDLGenerator;
import com.syrorio.db.api.AgiSqlDMLGenerator;
import com.syrorio.db.api.AgiSqlQGenerator;
import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.shr.util.AgMetaExcludeTypePropertyValuesFilter;
import com.syrorio.shr.util.AgoMetaTypePropertyValueTuple;

/**
 * Describes a DBMS platform
 */
public class AgoDBPlatform implements AgiDBPlatform {

  /**
   * Load failures in the lazy getters are reported through this console print instead of being
   * thrown, so callers see only a null result.
   */
  protected static final void dp(String str) {
    System.out.println(str);
  }

  // Pairs of (standard column constant, driver column name)
  static String g_stdTblInfoMapping[] = {
    "TABLE_SCHEM", "TABLE_SCHEM",
    "TABLE_NAME", "TABLE_NAME",
    "COLUMN_NAME", "COLUMN_NAME",
    "DATA_TYPE", "DATA_TYPE",
    "TYPE_NAME", "TYPE_NAME",
    "COLUMN_SIZE", "COLUMN_SIZE",
    "PRECISION", "COLUMN_SIZE",
    "SCALE", "DECIMAL_DIGITS",
    "NULLABLE", "NULLABLE"
  };

  // Pairs of (standard foreign key constant, driver column name)
  static String g_stdFKeyInfoMappings[] = {
    "FK_NAME", "FK_NAME",
    "FKTABLE_SCHEM", "FKTABLE_SCHEM",
    "KEY_SEQ", "KEY_SEQ",
    "FKTABLE_NAME", "FKTABLE_NAME",
    "PKTABLE_SCHEM", "PKTABLE_SCHEM",
    "PKTABLE_NAME", "PKTABLE_NAME",
    "FKCOLUMN_NAME", "FKCOLUMN_NAME",
    "PKCOLUMN_NAME", "PKCOLUMN_NAME",
    "UPDATE_RULE", "UPDATE_RULE",
    "DELETE_RULE", "DELETE_RULE"
  };

  /**
   * Name property of the platform metadata, set in init.
   */
  String m_dbms;
  /**
   * Name property of the driver metadata, set in init.
   */
  String m_driver;

  /**
   * Meta data that describes this platform
   */
  AgMetaData m_platformMeta;

  /**
   * Meta data that describes the driver for specified platform
   */
  AgMetaData m_drvMeta;

  /**
   * Stays null until loadClasses finds an OPTIONS child of the driver metadata, so
   * getBooleanOption and getStringOption return their defaults before that.
   */
  AgMetaData m_optionsMeta;

  /**
   * These four are created on demand by loadClasses, and the data source factory by
   * getJdbc20DataSourceFactory; each stays null if loading failed.
   */
  AgiSqlDDLGenerator m_ddlGen;
  AgiSqlDMLGenerator m_dmlGen;
  AgiSqlQGenerator m_qGen;
  AgiJdbcConnMgr m_connMgr;
  AgiJdbc20DataSourceFactory m_dsFactory;

  /**
   * Flat pair arrays: even index is the standard constant, odd index is the driver's column name.
   * Without a driver override they are the shared static arrays themselves.
   */
  String m_tblColMap[];
  String m_fKeyColMap[];

  String m_defaultJdbcDriver;
  String m_defaultDBDriver;
  String m_CPDSClassName;
  String m_XADSClassName;
  String m_dsFactoryClassName;

  /**
   *
   * @param platformMeta is some kind of AgMetaData that describes the name of the platform
   * @param drvMeta is some kind of AgMetaData that describes the driver for the platform
   */
  public void init(AgMetaData platformMeta, AgMetaData drvMeta)
      throws DBNotSupportedException {
    m_platformMeta = platformMeta;
    m_drvMeta = drvMeta;

    m_dbms = platformMeta.getNameProperty();
    m_driver = drvMeta.getNameProperty();

    m_tblColMap = g_stdTblInfoMapping;
    m_fKeyColMap = g_stdFKeyInfoMappings;

    // A driver override must be a String[] with one driver name per standard constant, so exactly
    // half the static length: 9 names for tables, 10 for foreign keys.
    Object tblMap = drvMeta.getObjectValue("TblInfoMapping");
    if(null != tblMap) {
      if(!(tblMap instanceof String[])) {
        throw new DBNotSupportedException("Table Mapping Not Supported : " +
          platformMeta.getNameProperty());
      }
      String tblMaps[] = (String[])tblMap;
      if(tblMaps.length * 2 != g_stdTblInfoMapping.length) {
        throw new DBNotSupportedException("Table Mapping Not Supported : " +
          platformMeta.getNameProperty());
      }
      // Even slots keep the standard constant and odd slot i takes override i/2. For example, i=13
      // takes tblMaps[6], which is paired with "PRECISION" at i=12.
      m_tblColMap = new String[g_stdTblInfoMapping.length];
      for(int i = 0; i < g_stdTblInfoMapping.length; i++) {
        if(i % 2 == 0) m_tblColMap[i] = g_stdTblInfoMapping[i];
        else m_tblColMap[i] = tblMaps[i / 2];
      }
    }

    Object fkeyMap = drvMeta.getObjectValue("FkeyInfoMapping");
    if(null != fkeyMap) {
      if(!(fkeyMap instanceof String[])) {
        throw new DBNotSupportedException("FKey Mapping Not Supported : " +
          platformMeta.getNameProperty());
      }
      String fkeyMaps[] = (String[])fkeyMap;
      if(fkeyMaps.length * 2 != g_stdFKeyInfoMappings.length) {
        throw new DBNotSupportedException("FKey Mapping Not Supported : " +
          platformMeta.getNameProperty());
      }
      m_fKeyColMap = new String[g_stdFKeyInfoMappings.length];
      for(int i = 0; i < g_stdFKeyInfoMappings.length; i++) {
        if(i % 2 == 0) m_fKeyColMap[i] = g_stdFKeyInfoMappings[i];
        else m_fKeyColMap[i] = fkeyMaps[i / 2];
      }
    }

    try {
      // The filter is left null when createTuples returns null, and any AgoException is rethrown
      // as DBNotSupportedException.
      AgoMetaTypePropertyValueTuple tuples[] = AgoMetaTypePropertyValueTuple.createTuples(drvMeta);
      if(null != tuples) {
        m_exclusionFilter = new AgMetaExcludeTypePropertyValuesFilter(tuples);
      }
    } catch(AgoException x) {
      throw new DBNotSupportedException(x.toString());
    }

    // Check if we have the default JdbcDriver and DBDriver
    m_defaultJdbcDriver = drvMeta.getStringValue("JdbcDriver", platformMeta.getStringValue("DefaultJdbcDriver", null));

    if(null == m_defaultJdbcDriver) {
      throw new DBNotSupportedException("Please supply JDBC Driver for : " + platformMeta.getNameProperty());
    }

    m_defaultDBDriver = drvMeta.getStringValue("DBDriver", platformMeta.getStringValue("DefaultDBDriver", null));

    if(null == m_defaultDBDriver) {
      throw new DBNotSupportedException("Please supply DB Driver for : " + platformMeta.getNameProperty());
    }

    // These three class names are optional and may all be null, in which case no data source
    // factory is ever made.
    m_CPDSClassName = drvMeta.getStringValue("ConnectionPoolDataSource", null);

    m_XADSClassName = drvMeta.getStringValue("XADataSource", null);

    m_dsFactoryClassName = drvMeta.getStringValue("Jdbc20DataSourceFactory", null);

    // A custom factory class may not be combined with a ConnectionPoolDataSource or XADataSource
    // name. Either kind alone is accepted.
    if( (null != m_CPDSClassName || null != m_XADSClassName) && (null != m_dsFactoryClassName) ) {
      throw new DBNotSupportedException("Either custom data source factory or ConnectionPoolDataSource and/or XADataSource must be specified");
    }
  }

  public String getDBMSName() { return m_dbms; }

  public String getDriverName() { return m_driver; }

  /**
   * Each generator getter triggers loadClasses and may return null if loading failed there.
   */
  public AgiSqlDDLGenerator getDDLGenerator() {
    loadClasses();

    return m_ddlGen;
  }

  public AgiSqlDMLGenerator getDMLGenerator() {
    loadClasses();

    return m_dmlGen;
  }

  public AgiSqlQGenerator getQGenerator() {
    loadClasses();

    return m_qGen;
  }

  public AgiJdbcConnMgr getConnMgr() {
    loadClasses();

    return m_connMgr;
  }

  public AgiJdbc20DataSourceFactory getJdbc20DataSourceFactory()
  {
    // The factory is cached only once it is non-null, so a failed load is retried on the next
    // call. init ensures that at most one of the two branches below applies.
    if(null == m_dsFactory)
    {
      try
      {
        if( (null != m_CPDSClassName) || (null != m_XADSClassName) )
        {
          m_dsFactory = new AgJdbc20DataSourceFactory(m_CPDSClassName, m_XADSClassName);
        }
        if(null != m_dsFactoryClassName)
        {
          m_dsFactory = (AgiJdbc20DataSourceFactory)Class.forName(m_dsFactoryClassName).newInstance();
        }
      }
      catch(Exception x)
      {
        dp("** Failed To Load JDBC 20 DataSource Factory Class for : " + m_platformMeta.getNameProperty());
        dp("   with : " + x.toString());
      }
    }
    return m_dsFactory;
  }

  public String[] getTblColumnMap() {
    return m_tblColMap;
  }

  public String[] getFKeyColumnMap() {
    return m_fKeyColMap;
  }

  public String getColumnMetaMappings(String colConstant)
    throws DBNotSupportedException {
    // Only the even slots (constants) are compared, ignoring case, and ++i returns the paired
    // driver name. For example, "precision" matches slot 12 and returns slot 13, "COLUMN_SIZE" by
    // default. The first match wins, and no match throws.
    for(int i = 0; i < m_tblColMap.length; i += 2) {
      if(m_tblColMap[i].equalsIgnoreCase(colConstant)) return m_tblColMap[++i];
    }
    throw new DBNotSupportedException("Column Mapping Not Found : " + colConstant);
  }

  public String getFKeyMetaMappings(String fKeyConstant)
    throws DBNotSupportedException {
    for(int i = 0; i < m_fKeyColMap.length; i += 2) {
      if(m_fKeyColMap[i].equalsIgnoreCase(fKeyConstant)) return m_fKeyColMap[++i];
    }
    throw new DBNotSupportedException("FKey Mapping Not Found : " + fKeyConstant);
  }

  /**
   * Returns the driver metadata, not the platform metadata.
   */
  public AgMetaData getMeta() { return m_drvMeta; }

  public String getDefaultJdbcDriver() { return m_defaultJdbcDriver; }
  public String getDefaultDBDriver() { return m_defaultDBDriver; }

  public boolean getBooleanOption(String option, boolean defValue) {

    if(null != m_optionsMeta) {
      return m_optionsMeta.getBooleanValue(option, defValue);
    }
    return defValue;
  }

  public String getStringOption(String option, String defValue) {

    if(null != m_optionsMeta) {
      return m_optionsMeta.getStringValue(option, defValue);
    }
    return defValue;
  }

  private void loadClasses() {
    // The body runs while any of the four objects is null. Objects already created are kept and
    // the missing ones are tried again on later calls.
    if(null == m_ddlGen || null == m_dmlGen || null == m_qGen || null == m_connMgr) {
      try {
        String ddlGenStr = m_drvMeta.getStringValue("DDLFactory", null);
        String dmlGenStr = m_drvMeta.getStringValue("DMLFactory", null);
        String qGenStr = m_drvMeta.getStringValue("QFactory", null);
        // The connection manager name defaults from the platform metadata and is overridden by the
        // driver metadata when that defines JdbcConnMgr.
        String connMgrStr = m_platformMeta.getStringValue("JdbcConnMgr", null);
        connMgrStr = m_drvMeta.getStringValue("JdbcConnMgr", connMgrStr);

        String genClass = null;
        String genType = null;

        // genClass and genType record the current stage so the error names it. Loading goes DDL,
        // DML, Q, Conn, and a failure leaves the later stages null.
        try {
          if(null == m_ddlGen) {
            genClass = ddlGenStr;
            genType = "DDL";
            m_ddlGen = (AgiSqlDDLGenerator)Class.forName(genClass).newInstance();
          }
          if(null == m_dmlGen) {
            genClass = dmlGenStr;
            genType = "DML";
            m_dmlGen = (AgiSqlDMLGenerator)Class.forName(genClass).newInstance();
          }
          if(null == m_qGen) {
            genClass = qGenStr;
            genType = "Q";
            m_qGen = (AgiSqlQGenerator)Class.forName(genClass).newInstance();
          }
          if(null == m_connMgr) {
            genClass = connMgrStr;
            genType = "Conn";
            m_connMgr = (AgiJdbcConnMgr)Class.forName(genClass).newInstance();
          }
        } catch(ClassNotFoundException x) {
          // This exception and any other failure, including a ClassCastException or a missing
          // class name, is caught by the outer handler and only printed.
          throw new DBNotSupportedException("\n  + Database platform '" +
            m_platformMeta.getNameProperty()+ "' NOT supported by this server" +
            "\n  + because it failed to find " + genType + " Generator class : '" + genClass + "'." +
            "\n  + Check your class path and/or AGCLASSPATH environment variable." +
            "\n  + Actual Exception -> " + x.toString());
        }

        // Options are read only after all four classes loaded without error, and they are passed
        // to the DDL and DML generators alone.
        com.syrorio.rt.util.AgMetaData metaOptions = m_drvMeta.findChild(
          "OPTIONS",
          null, null);
        m_optionsMeta = metaOptions;

        if(null != m_optionsMeta) {
          m_ddlGen.setDDLGeneratorOptions(m_optionsMeta);
          m_dmlGen.setDMLGeneratorOptions(m_optionsMeta);
        }
      } catch(Exception x) {
        dp("** Failed To Load Classes for : " + m_platformMeta.getNameProperty());
        dp("   with : " + x.toString());
      }
    }
  }

  /**
   * Set only in init, and only when the driver metadata yields tuples.
   */
  AgMetaExcludeTypePropertyValuesFilter m_exclusionFilter;

  public AgMetaExcludeTypePropertyValuesFilter getExclusionFilter() {
    return m_exclusionFilter;
  }
}
