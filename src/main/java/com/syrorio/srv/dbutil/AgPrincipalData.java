/*
 * Holds the table names and SQL text for a principal store in three tables: AgPrincipals holds
 * users and groups, told apart by Type (user statements filter Type=1, group ones Type=2),
 * AgGroupMembers pairs a UserID with a GroupID, and AgPasswords holds one password per UserID.
 * There are no methods or mutable state; callers prepare these strings and bind the ? parameters
 * by position.
 */
package com.syrorio.srv.dbutil;

/**
 * Each ? is a positional JDBC parameter numbered from 1 in the order it appears, so editing a
 * statement's text changes what callers must bind.
 */
public class AgPrincipalData {

  /**
   * A single bit, 0x4000 equals 1 << 14, so it can be tested or combined with other permission
   * values by bitwise AND and OR.
   */
  public static final int PERM_SET_PERMISSIONS = 0x4000;

  /**
   * The SQL strings below spell these table names out literally rather than using these constants,
   * so a rename must change both.
   */
  public static final String AGPRINCIPALS_TABLE = "AgPrincipals";
  public static final String AGGROUPMEMBERS_TABLE = "AgGroupMembers";
  public static final String AGPASSWORDS_TABLE = "AgPasswords";

  /********************************************************************************
   * User Access Strings
   ********************************************************************************/
  public static final String AG_USER_LIST = "SELECT Name, Authority FROM AgPrincipals WHERE Type=1 AND Realm='SSSW'";
  public static final String AG_CERT_USER_LIST = "SELECT Name, Authority, NativeSize, NativeData FROM AgPrincipals WHERE Type=1 AND Realm='CERT'";
  
  public static final String AG_USER_QUERY_ID_BY_NAME =
    "SELECT SecurityID, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND Authority=? AND Realm=? AND Type=1";

  /**
   * SQL equality never matches NULL, so the OR Authority IS NULL branch lets the lookup also find
   * rows with no Authority set; the four parameters are bound as for the strict variant above.
   */
  public static final String AG_USER_QUERY_ID_BY_NAME_EMPTY_AUTH =
    "SELECT SecurityID, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND (Authority=? OR Authority IS NULL) AND Realm=? AND Type=1";
  
  public static final String AG_USER_QUERY_ALL_BY_NAME =
    "SELECT SecurityID, Name, Authority, Realm, FullName, Description, Permissions, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND Authority=? AND Realm=? AND Type=1";

  public static final String AG_USER_QUERY_ALL_BY_NAME_EMPTY_AUTH =
    "SELECT SecurityID, Name, Authority, Realm, FullName, Description, Permissions, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND (Authority=? OR Authority IS NULL) AND Realm=? AND Type=1";
  
  /**
   * Same columns as the by-name query minus SecurityID, but NativeSize comes first and Authority
   * and Realm follow Permissions, so column positions differ between the two.
   */
  public static final String AG_USER_QUERY_ALL_BY_ID =
    "SELECT NativeSize, Name, FullName, Description, Permissions, Authority, Realm, NativeData FROM AgPrincipals WHERE SecurityID=? AND Type=1";

  public static final String AG_USER_QUERY_NAME_BY_ID =
    "SELECT NativeSize, Name, Authority, Realm, NativeData FROM AgPrincipals WHERE SecurityID=? AND Type=1";
  
  /**
   * Joins each membership row to the group's own principal row, matched on GroupID, to pick up
   * that group's Realm; DISTINCT drops repeated pairs.
   */
  public static final String AG_USER_GROUP_LIST =
    "SELECT DISTINCT AgGroupMembers.GroupID, AgPrincipals.Realm FROM AgGroupMembers, AgPrincipals WHERE AgGroupMembers.UserID=? AND AgPrincipals.SecurityID=AgGroupMembers.GroupID";

  public static final String AG_SS_USER_UPDATE =
    "UPDATE AgPrincipals SET FullName=?, Description=?, Permissions=? WHERE SecurityID=?";

  public static final String AG_CERT_USER_UPDATE =
    "UPDATE AgPrincipals SET Name=?, Permissions=?, NativeSize=?, NativeData=? WHERE SecurityID=?";

  public static final String AG_NONSS_USER_UPDATE =
    "UPDATE AgPrincipals SET Permissions=? WHERE SecurityID=?";
  
  public static final String AG_PASSWORD_QUERY =
    "SELECT Password FROM AgPasswords WHERE UserID=?";
  public static final String AG_PASSWORD_UPDATE =
    "UPDATE AgPasswords SET Password=? WHERE UserID = ?";

  /**
   * Removes only the AgPrincipals row; password and membership rows go through their own
   * statements such as AG_PASSWORD_DELETE.
   */
  public static final String AG_USER_DELETE =
    "DELETE FROM AgPrincipals WHERE SecurityID=?";
  public static final String AG_PASSWORD_DELETE =
    "DELETE FROM AgPasswords WHERE UserID = ?";
  
  // Creation
  public static final String [] INSERT_USER_COL_NAMES =
    { "SecurityID", "Type", "Realm", "Authority",
    "Name", "FullName", "Description", "Permissions",
    "NativeSize", "NativeData" };
  /**
   * Parallel to INSERT_USER_COL_NAMES: ten columns and ten placeholders, so the n-th bound value
   * lands in the n-th named column; keep both arrays the same length and order.
   */
  public static final String [] INSERT_USER_COL_VALUES =
    { "?", "?", "?", "?", "?", "?", "?", "?", "?", "?" };

  // Creation (Passwords)
  public static final String INSERT_PASSWORD =
    "INSERT INTO AgPasswords (UserID, Password) VALUES (?, ?)";
  
  /********************************************************************************
   * Group Access Strings
   ********************************************************************************/
  public static final String AG_GROUP_LIST =
    "SELECT Name, Authority FROM AgPrincipals WHERE Type=2 AND Realm='SSSW'";

  public static final String AG_GROUP_QUERY_ID_BY_NAME =
    "SELECT SecurityID, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND Authority=? AND Realm=? AND Type=2";

  public static final String AG_GROUP_QUERY_ID_BY_NAME_EMPTY_AUTH =
    "SELECT SecurityID, NativeSize, NativeData FROM AgPrincipals WHERE Name=? AND (Authority=? OR Authority IS NULL) AND Realm=? AND Type=2";
  
  public static final String AG_GROUP_QUERY_ALL_BY_NAME =
    "SELECT SecurityID, Description, Permissions FROM AgPrincipals WHERE Name=? AND Authority=? AND Realm=? AND Type=2";

  public static final String AG_GROUP_QUERY_ALL_BY_NAME_EMPTY_AUTH =
    "SELECT SecurityID, Description, Permissions FROM AgPrincipals WHERE Name=? AND (Authority=? OR Authority IS NULL) AND Realm=? AND Type=2";
  
  public static final String AG_GROUP_QUERY_ALL_BY_ID =
    "SELECT NativeSize, Name, Description, Permissions, Authority, Realm, NativeData FROM AgPrincipals WHERE SecurityID=?";

  public static final String AG_GROUP_QUERY_NAME_BY_ID =
    "SELECT NativeSize, Name, Authority, Realm, NativeData FROM AgPrincipals WHERE SecurityID=? AND Type=2";
  
  /**
   * Parameter is the group's SecurityID; each row gives the member's UserID with that member's
   * Name, Authority and Realm.
   */
  public static final String AG_GROUP_USER_LIST =
    "SELECT AgGroupMembers.UserID, AgPrincipals.Name, AgPrincipals.Authority, AgPrincipals.Realm FROM AgPrincipals, AgGroupMembers WHERE AgGroupMembers.UserID = AgPrincipals.SecurityID AND AgGroupMembers.GroupID = ?";
  
  // Creation
  public static final String [] INSERT_GROUP_COL_NAMES =
    { "SecurityID", "Type", "Realm", "Authority",
    "Name", "FullName", "Description", "Permissions",
    "NativeSize", "NativeData" };
  public static final String [] INSERT_GROUP_COL_VALUES =
    { "?", "?", "?", "?", "?", "?", "?", "?", "?", "?" };
    
  // SilverStream group updating
  public static final String AG_SS_GROUP_UPDATE =
    "UPDATE AgPrincipals SET Description=?, Permissions=? WHERE SecurityID=?";

  // Non-SilverStream group updating
  public static final String AG_NONSS_GROUP_UPDATE =
    "UPDATE AgPrincipals SET Permissions=? WHERE SecurityID=?";

  // General group deletion strings
  public static final String AG_GROUP_DELETE =        "DELETE FROM AgPrincipals WHERE SecurityID = ?";
  public static final String AG_ALL_GROUP_USERS_DELETE =  "DELETE FROM AgGroupMembers WHERE GroupID = ?";
  /**
   * Parameter order is UserID then GroupID, the same as AG_GROUP_USER_ADD but the reverse of
   * AG_GROUP_IS_MEMBER.
   */
  public static final String AG_GROUP_USER_DELETE =       "DELETE FROM AgGroupMembers WHERE UserID= ? AND  GroupID = ?";

  // General user add to group string
  public static final String AG_GROUP_USER_ADD =          "INSERT INTO AgGroupMembers (UserID, GroupID) VALUES(?,?)";

  /**********************************************************************
   * Variables used for Group, User and Application Updating
   ***********************************************************************/
  public static final String AG_PRINCIPAL_QUERY_TYPE_BY_ID =
    "SELECT Type FROM AgPrincipals WHERE SecurityID=?";

  /**
   * Moves every row from realm 'SS' to 'SSSW', the realm the user and group list queries read.
   */
  public static final String AG_UPDATE_TO_NEW_SS_REALM_NAME =
    "UPDATE AgPrincipals SET Realm='SSSW' WHERE Realm='SS'";

  /**
   * Sets Authority to the empty string, not NULL, for all SSSW and CERT rows, so the strict
   * Authority=? lookups bound with an empty authority match them.
   */
  public static final String AG_UPDATE_REALM_FOR_SSSW_AND_CERT =
    "UPDATE AgPrincipals SET Authority='' WHERE Realm='SSSW' OR Realm='CERT'";

  /**
   * Parameters are GroupID first, then UserID; any row returned means the user is in the group.
   */
  public static final String AG_GROUP_IS_MEMBER =
    "SELECT GroupID FROM AgGroupMembers WHERE GroupID=? AND UserID=?";

  public static final String AG_PRINCIPAL_NAME_LIST =
    "SELECT Name, Authority, Type, SecurityID FROM AgPrincipals WHERE Realm=?";

  /**
   * First parameter is the new UserID, second the old one; every membership of the old ID is
   * repointed.
   */
  public static final String AG_GROUP_MEMBER_USERID_UPDATE =
    "UPDATE AgGroupMembers SET UserID=? WHERE UserID=?";
  
  public static final String AG_PRINCIPAL_AUTHORITY_UPDATE =
    "UPDATE AgPrincipals SET Authority=? WHERE SecurityID=?";
}
