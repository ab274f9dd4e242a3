/*
 * Maps the server settings the administration API handles to their value types and converts them
 * between the text form of a settings file and a table of typed values. isValidProperty walks the
 * name/type table two entries at a time and treats an entry ending in '.' as a prefix for
 * per-LDAP-server names. convertProperties(Properties) uses it to keep only known settings and
 * turns integer and boolean text into values through AgConvert. convertProperties(Hashtable) turns
 * every value back into text. All members are static and nothing is changed after loading, so no
 * call order is needed.
 */
package com.syrorio.rts.adminclient;

import com.syrorio.rt.util.AgConvert;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * The server's settings that the administration API reads and sets, by their names without the
 * server's handler prefix, with the type of each value. A name that ends in '.' stands for the
 * settings of each LDAP server, whose names go on with the server's id.
 */
public class PvAdmServerProps
{
    /**
     * These are the very Integer objects of PvAdmProperty, so a type returned by isValidProperty
     * equals either class's constants, even by reference.
     */
    public static final Integer PROPVAL_TYPE_STRING = PvAdmProperty.PROPVAL_TYPE_STRING;
    public static final Integer PROPVAL_TYPE_INTEGER = PvAdmProperty.PROPVAL_TYPE_INTEGER;
    public static final Integer PROPVAL_TYPE_BOOLEAN = PvAdmProperty.PROPVAL_TYPE_BOOLEAN;

    private static final String S = "S", I = "I", B = "B";

    /** Name and type of each setting. */
    private static final String[] g_props = {
        "com.syrorio.srv.host", S,
        "com.syrorio.srv.port", I,
        "com.syrorio.srv.port_rt", I,
        "com.syrorio.srv.port_des", I,
        "com.syrorio.srv.port_admin", I,
        "com.syrorio.srv.http.listen", B,
        "com.syrorio.srv.http.listen_rt", B,
        "com.syrorio.srv.http.listen_des", B,
        "com.syrorio.srv.http.listen_admin", B,
        "com.syrorio.srv.https.port", I,
        "com.syrorio.srv.https.port_rsa_rt", I,
        "com.syrorio.srv.https.port_rsa_des", I,
        "com.syrorio.srv.https.port_rsa_admin", I,
        "com.syrorio.srv.https.dsa_port", I,
        "com.syrorio.srv.https.port_dsa_rt", I,
        "com.syrorio.srv.https.port_dsa_des", I,
        "com.syrorio.srv.https.port_dsa_admin", I,
        "com.syrorio.srv.https.listen_rsa", B,
        "com.syrorio.srv.https.listen_rsa_rt", B,
        "com.syrorio.srv.https.listen_rsa_des", B,
        "com.syrorio.srv.https.listen_rsa_admin", B,
        "com.syrorio.srv.https.listen_dsa", B,
        "com.syrorio.srv.https.listen_dsa_rt", B,
        "com.syrorio.srv.https.listen_dsa_des", B,
        "com.syrorio.srv.https.listen_dsa_admin", B,
        "com.syrorio.srv.http.bindAddress", S,
        "com.syrorio.srv.http.debugAddress", S,
        "com.syrorio.srv.http.sessionTimeout", I,
        "com.syrorio.srv.http.keepAliveTimeout", I,
        "com.syrorio.srv.http.maxIdleClients", I,
        "com.syrorio.srv.http.trace", B,
        "com.syrorio.srv.http.clientDebug", I,
        "com.syrorio.srv.http.disableDirListing", B,
        "com.syrorio.srv.http.allowCreateOnPost", B,
        "com.syrorio.srv.http.cookieSessions", B,
        "com.syrorio.srv.http.cookielessSessions", B,
        "com.syrorio.srv.http.contentCache.memory", I,
        "com.syrorio.srv.http.contentCache.memoryEntry", I,
        "com.syrorio.srv.http.contentCache.disk", I,
        "com.syrorio.srv.http.contentCache.diskEntry", I,
        "com.syrorio.srv.minDBConnections", I,
        "com.syrorio.srv.maxDBConnections", I,
        "com.syrorio.srv.client.reqauth", B,
        "com.syrorio.srv.runServerAgents", B,
        "com.syrorio.srv.agentDebug", I,
        "com.syrorio.srv.loaderDebug", I,
        "com.syrorio.srv.mailDebug", I,
        "com.syrorio.srv.mail.popPollInterval", I,
        "com.syrorio.srv.ejb.ejb11SecCompatibleMode", B,
        "transaction.service.recovery.worker.threads", I,
        "transaction.service.recovery.resource.retry.mins", I,
        "transaction.service.transaction.timeout", I,
        "transaction.service.log.file.maxsize", I,
        "transaction.service.log.file.prealloc", B,
        "transaction.service.log.type", S,
        "transaction.service.log.directory", S,
        "com.syrorio.srv.defaultSecurityRealm", S,
        "com.syrorio.srv.defaultSecurityAuthority", S,
        "com.syrorio.srv.IgnoreSilverSecurity", B,
        "com.syrorio.srv.IgnoreNTSecurity", B,
        "com.syrorio.srv.IgnoreLDAPSecurity", B,
        "com.syrorio.srv.IgnoreNisPlusSecurity", B,
        "com.syrorio.srv.IgnoreCertificateSecurity", B,
        "com.syrorio.srv.NTGroupUserQuickFilter", B,
        "com.syrorio.srv.SupportNTLocalGroups", B,
        "com.syrorio.srv.LDAPServers", S,
        "com.syrorio.srv.NisPlusServers", S,
        "com.syrorio.srv.LDAPConnectionUser.", S,
        "com.syrorio.srv.LDAPConnectionPassword.", S,
        "com.syrorio.srv.LDAPFlags.", I,
        "com.syrorio.srv.LDAPUserDN.", S,
        "com.syrorio.srv.LDAPGroupDN.", S,
        "com.syrorio.srv.LDAPUserLogonAttribute.", S,
        "com.syrorio.srv.LDAPUserFullNameAttr.", S,
        "com.syrorio.srv.LDAPUserDescriptionAttr.", S,
        "com.syrorio.srv.LDAPGroupDescriptionAttr.", S,
        "com.syrorio.srv.LDAPUserFilter.", S,
        "com.syrorio.srv.LDAPGroupFilter.", S,
        "com.syrorio.srv.LDAPUserAttrs.", S,
        "com.syrorio.srv.LDAPGroupAttrs.", S,
        "com.syrorio.srv.LDAPUserGroupsAttr.", S,
        "com.syrorio.srv.LDAPGroupUsersAttr.", S
    };

    /** Read only: the system database the server runs on. */
    private static final String g_webmaster = "com.syrorio.srv.http.webmaster";

    /**
     * The type of the named setting (PROPVAL_TYPE_*), or null when it is none the administration
     * API handles. The system database's name only counts when reading.
     */
    public static Integer isValidProperty(String name, boolean reading)
    {
        // A null name is unknown; it must stop here because the loop below would call startsWith
        // and equals on it.
        if (name == null)
            return null;
        // The system database's name may be read as text but never set: for writing it is reported
        // as unknown.
        if (g_webmaster.equals(name))
            return reading ? PROPVAL_TYPE_STRING : null;
        // Entries come in pairs of name and tag, so i steps by 2 and i+1 is the tag; the first
        // matching entry decides the type.
        for (int i = 0; i < g_props.length; i += 2)
        {
            String known = g_props[i];
            // A prefix entry needs at least one more character: "com.syrorio.srv.LDAPFlags.2"
            // matches "com.syrorio.srv.LDAPFlags.", but the bare prefix does not. Other names must
            // match exactly, case included.
            if (known.endsWith(".") ? (name.startsWith(known) && name.length() > known.length())
                                    : name.equals(known))
            {
                // For "com.syrorio.srv.port" the tag is I, giving PROPVAL_TYPE_INTEGER; an S tag
                // falls through to PROPVAL_TYPE_STRING.
                return (g_props[i+1] == I) ? PROPVAL_TYPE_INTEGER
                     : (g_props[i+1] == B) ? PROPVAL_TYPE_BOOLEAN : PROPVAL_TYPE_STRING;
            }
        }
        return null;
    }

    /**
     * The settings the administration API handles, each value as its type; a value that is no
     * such type stays as its text.
     */
    public static Hashtable convertProperties(Properties props)
    {
        Hashtable table = new Hashtable();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements(); )
        {
            String name = (String) e.nextElement();
            // Reading mode, so the system database's name is kept, as text.
            Integer type = isValidProperty(name, true);
            if (type == null)
                continue;
            String text = props.getProperty(name);
            // Stays null for string settings, so those are stored as their text below.
            Object value = null;
            if (type.equals(PROPVAL_TYPE_INTEGER))
                value = AgConvert.toInteger(text);
            else if (type.equals(PROPVAL_TYPE_BOOLEAN))
                value = AgConvert.toBoolean(text);
            // When the conversion yields null the original text is stored, so a setting is never
            // dropped for a bad value.
            table.put(name, (value == null) ? text : value);
        }
        return table;
    }

    /** The settings as text, as the server's settings file holds them. */
    public static Properties convertProperties(Hashtable table)
    {
        // Unlike the other direction, no name is checked here: every entry of the table is copied.
        Properties props = new Properties();
        for (Enumeration e = table.keys(); e.hasMoreElements(); )
        {
            Object name = e.nextElement();
            // String.valueOf gives the text form, e.g. Integer 8080 becomes "8080" and
            // Boolean.TRUE becomes "true".
            props.put(name, String.valueOf(table.get(name)));
        }
        return props;
    }
}
