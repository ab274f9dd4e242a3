package com.syrorio.srv.security;

import com.syrorio.rt.util.AGC;
import com.syrorio.rt.util.AgoPrincipalName;
import com.syrorio.srv.api.AgiHttpd;
import com.syrorio.srv.daemon.DaemonProperties;
import com.syrorio.srv.http.httpd;

import java.util.Vector;

import javax.security.auth.login.LoginException;

/**
* This Class encapsulates the access initialization requirements and (native
* interface) operations on the given NT Operating System. The native library
* is agntuser. It exposes methods that can get NT User and Group (and SID)
* information.
* 
*/
public class NTSystem
{
    // private state

    private static boolean NTSystemLibLoaded = false;
    /**
     * The load is attempted once per JVM. The flag is cleared before trying, so a failed load is
     * never retried.
     */
    private static boolean NTSystemLibLoadIt = true;
    private static String s_primaryDomain = null;
    private static String s_localDomain = null;
    /**
     * These flags record that a lookup ran, so a null answer is cached too.
     */
    private static boolean g_bLocalDomain = false;
    private static String[] s_trustedDomains = null;
    private static boolean g_bTrustedDomains = false;
    /**
     * Must be set through initialize() before any method that reads server properties.
     */
    private static AgiHttpd m_server = null;

    public static void initialize(AgiHttpd server)
    {
        m_server = server;
    } // initialize

    public boolean isNTSystemLibLoaded()
    {
        synchronized (NTSystem.class) {
        if(NTSystemLibLoadIt) {
            NTSystemLibLoadIt = false;
            String dllname = null;
            try {
                // Picks "agntuser_rni" when AGC.isMSVM, otherwise "agntuser_jni". The library is
                // loaded only on a Windows server; elsewhere the flag stays false without logging.
                dllname = AGC.isMSVM ? "agntuser_rni" : "agntuser_jni";
                if(AGC.isOS_AnyWindowsServer) {
                    System.loadLibrary(dllname);
                    NTSystemLibLoaded = true;
                }
            } catch(UnsatisfiedLinkError e) {
                String msg = SecurityRsrc.getIC().buildMessage(9, dllname, null);
                AgPrincipal.logException(m_server, e, msg);
            } // dll
        }

        return NTSystemLibLoaded;
        }
    } // isNTSystemLibLoaded

    /**
    * Get the list of NT Users in the domain.
    * 
    * @param domain which domain
    * @return null if domain does not exist or there are no NT users
    */

    public synchronized String [] getNTUsers(String domain)
    {
        if ( !isNTSystemLibLoaded()) return null;
        return natGetNTUsers(domain);
    } // getNTUsers

    private native String [] natGetNTUsers(String domain);

    /**
    * Get information about the NT User.
    * 
    * @param domain which domain
    * @param userName name of the user
    * @return An string array with details about the NT User <br>    
    */

    public synchronized String [] getNTUserInfo(String domain, String userName)
    {
        if ( !isNTSystemLibLoaded()) return null;
        return natGetNTUserInfo(domain, userName);
    } // getNTUserInfo

    private native String [] natGetNTUserInfo(String domain, String userName);

    /**
    * Get the list of NT Groups in the domain given.
    * 
    * @param domain which domain
    * @return null if domain does not exist or there are no NT Groups.
    *               else list of the NT Groups is returned.
    */

    public synchronized String [] getNTGroups(String domain)
    {
        if ( !isNTSystemLibLoaded()) return null;

        String[] pGlobal = natGetNTGroups(domain);
        String[] pLocal = null;

        // Local groups are included unless com.syrorio.srv.SupportNTLocalGroups is false (default
        // true).
        if (m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.SupportNTLocalGroups", true)) {
            pLocal = natGetNTLocalGroups(domain);
        }

        int total = 0;
        if (pGlobal != null) total += pGlobal.length;
        if (pLocal != null) total += pLocal.length;
        // Returns null, never an empty array. For example, 3 global and 2 local groups give 5
        // entries, globals first, with duplicates kept.
        if (total == 0) return null;

        int i = 0;
        String[] pGroups = new String[total];

        if (pGlobal != null) {
            for (int j = 0; j < pGlobal.length; j++) {
                pGroups[i++] = pGlobal[j];
            }
        }
        if (pLocal != null) {
            for (int j = 0; j < pLocal.length; j++) {
                pGroups[i++] = pLocal[j];
            }
        }
        return pGroups;
    } // getNTGroups

    private native String [] natGetNTGroups(String domain);
    private native String [] natGetNTLocalGroups(String domain);

    public synchronized String getNTGroupInfo(String domain, String groupName)
    {
        if ( !isNTSystemLibLoaded()) return null;

        String comment = natGetNTGroupInfo(domain, groupName);

        // Local group info is tried only when the global lookup returned null.
        if (m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.SupportNTLocalGroups", true) &&
            (comment == null)) {
            comment = natGetNTLocalGroupInfo(domain, groupName);
        }
        return comment;
    } // getNTGroupInfo

    private native String natGetNTGroupInfo(String domain, String groupName);
    private native String natGetNTLocalGroupInfo(String domain, String groupName);

    /**
    * Get the list of NT user groups in the domain given.
    * 
    * @param domain which domain
    * @param userName name of the user
    * @return An array of strings s may include the NT local groups.
    */
    public synchronized String [] getNTUserGroups(String domain, String userName)
    {
        if ( !isNTSystemLibLoaded()) return null;

        AgoPrincipalName qualName = new AgoPrincipalName(userName);

        String[] pGlobal = null;

        // domain must be non-null. Global groups are asked only when the user's own authority
        // equals domain (ignoring case) and domain is not the local machine domain. That query
        // gets the unqualified name, while the local query gets userName as passed.
        if (domain.equalsIgnoreCase(qualName.getAuthority()) && !domain.equalsIgnoreCase(getNTLocalDomain())) {
            pGlobal = natGetNTUserGroups(domain, qualName.getName());
        }
        String[] pLocal = null;

        if (m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.SupportNTLocalGroups", true)) {
            pLocal = natGetNTUserLocalGroups(domain, userName);
        }

        int total = 0;
        if (pGlobal != null) total += pGlobal.length;
        if (pLocal != null) total += pLocal.length;
        if (total == 0) return null;

        int i = 0;
        String[] pGroups = new String[total];

        if (pGlobal != null) {
            for (int j = 0; j < pGlobal.length; j++) {
                pGroups[i++] = pGlobal[j];
            }
        }
        if (pLocal != null) {
            for (int j = 0; j < pLocal.length; j++) {
                pGroups[i++] = pLocal[j];
            }
        }
        return pGroups;
    } // getNTUserGroups

    private native String [] natGetNTUserGroups(String domain, String userName);
    private native String [] natGetNTUserLocalGroups(String domain, String userName);

    /**
    * Get the users of a NT group
    * @param domain which domain
    * @param groupName name of the group
    *
    * @return the users of the NT group, or null if there are none
    */

    public synchronized String[] getNTGroupUsers(String domain, String groupName)
    {
        if ( !isNTSystemLibLoaded()) return null;

        // com.syrorio.srv.NTGroupUserQuickFilter defaults to false and is handed to the native
        // lookup.
        String userList[] = natGetNTGroupUsers2(domain, groupName,
                                 m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.NTGroupUserQuickFilter", false));

        // Local group membership is read only when the global lookup found nothing.
        if ((userList == null) &&
            (m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.SupportNTLocalGroups", true))) {
            userList = natGetNTLocalGroupUsers(domain, groupName);

            if (userList != null) {
                // Some of these list members may be users while others are groups.
                // Process them accordingly
                Vector vUsers = new Vector();

                for (int i = 0; i < userList.length; i++) {
                    // Format Name\Type
                    int idx = userList[i].lastIndexOf("\\");
                    String sName = userList[i].substring(0, idx);
                    String sType = userList[i].substring(idx+1);

                    if (sType.equals("1")) {
                        // Assume it's a domain user. If it's a local user, then we'll probably have
                        // more work to do.
                        if (!vUsers.contains(sName)) {
                            vUsers.addElement(sName);
                        }
                    }
                    else {
                        // Assume it's a group.
                        AgoPrincipalName qualName = new AgoPrincipalName(sName);
                        String sDomain = qualName.getAuthority();

                        // A nested group is expanded by recursing into this method. The recursive
                        // call re-enters the lock this thread already holds.
                        String[] grpUsers = getNTGroupUsers(sDomain, qualName.getName());

                        if (grpUsers != null) {
                            for (int j = 0; j < grpUsers.length; j++) {
                                // Duplicates are dropped and first-seen order is kept.
                                if (!vUsers.contains(grpUsers[j])) {
                                    vUsers.addElement(grpUsers[j]);
                                }
                            }
                        }
                    }
                }

                if (vUsers.size() > 0) {
                    userList = new String[vUsers.size()];
                    vUsers.copyInto(userList);
                }
                else {
                    // No members gives null, not an empty array.
                    userList = null;
                }
            }
        }

        return userList;
    } // getNTGroupUsers

    private native String [] natGetNTGroupUsers(String domain, String groupName);
    private native String [] natGetNTGroupUsers2(String domain, String groupName, boolean quickFilter);
    private native String [] natGetNTLocalGroupUsers(String domain, String groupName);

    /**
    * Get primary Domain on NT system.
    * 
    * @return the Domain or null if we dont have an NT system.
    */

    public synchronized String getNTDomain()
    {
        if ( !isNTSystemLibLoaded()) return null;

        // Only a non-null domain is cached; a null answer is queried again on the next call.
        if (s_primaryDomain == null) {
            s_primaryDomain = natGetNTDomain();
        }
        return s_primaryDomain;
    } // getNTDomain

    private native String natGetNTDomain();

    /**
    * Get trusted domains on this NT system.
    * 
    * @return list of trusted domains
    */

    public synchronized String[] getNTTrustedDomains()
    {
        if ( !isNTSystemLibLoaded()) return null;

        if (!g_bTrustedDomains) {
            s_trustedDomains = natGetNTTrustedDomains();
            g_bTrustedDomains = true;
        }
        return s_trustedDomains;
    } // getNTTrustedDomains

    private native String [] natGetNTTrustedDomains();

    /**
    * Get Local NT Domain.
    * 
    * @return local NT domain
    */

    public synchronized String getNTLocalDomain()
    {
        if ( !isNTSystemLibLoaded()) return null;

        // The property is read on each call. While it is false, no lookup happens and the cached
        // value, null if never fetched, is returned.
        if (m_server.getProperties().getBoolean(m_server, "com.syrorio.srv.SupportNTLocalGroups", true) && !g_bLocalDomain) {
            s_localDomain = natGetNTLocalDomain();
            g_bLocalDomain = true;
        }
        return s_localDomain;
    } // getNTLocalDomain

    private native String natGetNTLocalDomain();

    /**
    * look up account name
    * @param  domain
    * @param  name
    * @param  type
    *
    * @return SID 
    */

    public synchronized byte[] lookupAccountName(String domain, String name, int type)
    {
        if ( !isNTSystemLibLoaded()) return null;

        // Returns the account's SID bytes. NTGroup passes type 2 for groups.
        return natLookupAccountName(domain, name, type);
    } // lookupAccountName

    private native byte [] natLookupAccountName(String domain, String name, int type);

    /**
    * look up account SID
    * @param  sidBytes
    * @param  domain
    * @param  sidNameUse
    *
    * @return name split into 2 pieces
    */

    public synchronized String[] lookupAccountSID(byte[] sidBytes, String domain, int sidNameUse)
    {
        if ( !isNTSystemLibLoaded()) return null;

        return natLookupAccountSID(sidBytes, domain, sidNameUse);
    } // lookupAccountSID

    private native String [] natLookupAccountSID(byte[] sidBytes, String domain, int sidNameUse);

    /**
    * verify NT user info
    * 
    * @return the native result code, or -1 if the native library is not loaded
    */

    public synchronized int verifyNTUser(String domain, String useralias, String password) throws LoginException
    {
        // An unloaded library gives -1 without an exception.
        if ( !isNTSystemLibLoaded()) return (-1);
        // A null password is sent as an empty string.
        int retc = natVerifyNTUser(domain, useralias, (password == null) ? "" : password);
        // A negative native code is logged and raised as a login failure. Non-negative codes go
        // back to the caller.
        if (retc < 0) {
            String msg = SecurityRsrc.getIC().buildMessage(8, (String)null, null);
            AgPrincipal.logError(m_server, msg);
            throw new AgSysLoginException(msg);
        }
        return retc;
    } // verifyNTUser

    private native int natVerifyNTUser(String domain, String useralias, String password);

    public static void main(String[] args) throws Exception
    {
        // The settings are the system properties, read by a server that is not started, as the
        // boot tool does.
        httpd serv = new httpd();
        serv.initializeForProps("http-server", new DaemonProperties(System.getProperties()), null);
        initialize(serv);

        NTSystem ntU = new NTSystem();
        int rc = 0;

        // Diagnostic entry point; args[0] is the domain to list.
        String sDomain = args[0];

        // Get NT Users for this domain
        String[] u = ntU.getNTUsers(sDomain);

        // Get groups that each user belongs to
        if (u != null) {
            for (int i = 0; i < u.length; i++) {
                String user = u[i];
                String [] g = ntU.getNTUserGroups(sDomain, user);
                System.out.println("  "+(g == null ? 0 : g.length) + " groups: ");

                if (g != null) {
                    for (int j = 0; j < g.length; j++) {
                        System.out.println("    " + g[j]);
                    }
                }
            }
        }

        // find out all the groups
        String [] g = ntU.getNTGroups(sDomain);
        System.out.println("+++ getNTGroups(" + sDomain + ") => " + (g == null ? 0 : g.length) + " groups");

        // Explode out the groups
        if (g != null) {
            for (int j = 0; j < g.length; j++) {
                System.out.print("  " + (j+1) + " . " + g[j]);
                String [] ug = ntU.getNTGroupUsers(sDomain, g[j]);
                System.out.println("  "+(ug == null ? 0 : ug.length) + " groups: ");
                if (ug != null) {
                    for (int k = 0; k < ug.length; k++) {
                        System.out.println("    " + ug[k]);
                    }
                }
            }
        }
    } // main
} // NTSystem
