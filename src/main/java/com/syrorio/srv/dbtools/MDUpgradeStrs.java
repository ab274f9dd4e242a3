/*
 * Message identifiers for an upgrade tool, with a lookup that turns an identifier into its text.
 * Each constant is an index passed to getString, which asks an AgoRsrcMgr for the string with that
 * id. The manager is created on first use and reused afterwards. Ids run from 0 to 43 without
 * gaps, grouped as errors, then warnings, then general messages.
 */
package com.syrorio.srv.dbtools;

import com.syrorio.rt.util.AgoRsrcMgr;

public class MDUpgradeStrs
{
  /**
   * Ids 0 to 15 are error texts, covering log files, arguments, server and database access,
   * building and permissions.
   */
  public static final int ERR_OPENING_LOG_FILE                  = 0;
  public static final int ERR_INVALID_TIME_DELAY_ARG            = 1;
  public static final int ERR_CONTACTING_SERVER                 = 2;
  public static final int ERR_DB_NOT_FOUND                      = 3;
  public static final int ERR_DB_LOGIN_REQUIRED                 = 4;
  public static final int ERR_EXCEPTION_ACCESSING_DB            = 5;
  public static final int ERR_EXCEPTION_GETTING_LIST_OF_ENTITIES= 6;
  public static final int ERR_EXCEPTION_BUILDING                = 7;
  public static final int ERR_EXCEPTION_UPGRADING               = 8;
  public static final int ERR_EXCEPTION_GETTING_PAGE_LIST       = 9;
  public static final int ERR_EXCEPTION_SHUTTING_DOWN_SERVER    = 10;
  public static final int ERR_INVALID_BUILD_PATH                = 11;
  public static final int ERR_INVALID_ARG_FOR_M_SWITCH          = 12;
  public static final int ERR_INVALID_ARG_FOR_S_SWITCH          = 13;
  public static final int ERR_COULD_NOT_MAKE_URL_FROM_FILE      = 14;
  public static final int ERR_PERMISSION_DENIED                 = 15;
  /**
   * Ids 16 to 19 are warning texts for conditions the upgrade reports but continues past.
   */
  public static final int WARN_CONVERT_WITHOUT_LOGIN            = 16;
  public static final int WARN_EXCEPTION_DURING_LOGIN           = 17;
  public static final int WARN_EXCEPTION_REMOVING_APPLETS_DIR   = 18;
  public static final int WARN_DB_PUBLISH_WITHOUT_SOURCE        = 19;
  /**
   * Ids 20 to 36 cover usage, log header and footer, the error and warning prefixes, and progress
   * messages for each upgrade stage.
   */
  public static final int MSG_USAGE                             = 20;
  public static final int MSG_LOG_HEADER                        = 21;
  public static final int MSG_LOG_FOOTER                        = 22;
  public static final int MSG_ATTEMPTING_TO_CONNECT             = 23;
  public static final int MSG_ERROR                             = 24;
  public static final int MSG_WARNING                           = 25;
  public static final int MSG_CONSTRUCTING_ENTITY_LIST          = 26;
  public static final int MSG_UPGRADING                         = 27;
  public static final int MSG_NO_METADATA                       = 28;
  public static final int MSG_UNCONVERTED_METADATA              = 29;
  public static final int MSG_CONVERTED_METADATA                = 30;
  public static final int MSG_UPGRADE_COMPLETE                  = 31;
  public static final int MSG_CHANGES_NOT_WRITTEN               = 32;
  public static final int MSG_NO_CHANGES                        = 33;
  public static final int MSG_REMOVED_APPLETS_DIR               = 34;
  public static final int MSG_REBUILDING_TYPE                   = 35;
  public static final int MSG_SHUTTING_DOWN_SERVER              = 36;
  /**
   * Ids 37 to 43 are display labels for entity types, ending with a catch-all label for an unknown
   * type.
   */
  public static final int MSG_ENTITY_TYPE_PAGES                 = 37;
  public static final int MSG_ENTITY_TYPE_1_X_PAGES             = 38;
  public static final int MSG_ENTITY_TYPE_JARS                  = 39;
  public static final int MSG_ENTITY_TYPE_VIEWS                 = 40;
  public static final int MSG_ENTITY_TYPE_FORMS                 = 41;
  public static final int MSG_ENTITY_TYPE_AGENTS                = 42;
  public static final int MSG_ENTITY_TYPE_UNKNOWN               = 43;

  /**
   * Calls getIC, so the first lookup also creates the resource manager.
   */
  public static String getString(int id)
  {
    return getIC().getString(id);
  }

  private static AgoRsrcMgr m_IC;

  /**
   * Builds the manager on the first call and keeps it in m_IC; later calls return that same
   * instance.
   */
  public static AgoRsrcMgr getIC()
  {
    if (null == m_IC)
    {
      m_IC = new AgoRsrcMgr("com/syrorio/srv/dbtools/", "MDUpgradeStrs%1.123");
    }

    return m_IC;
  }
}
