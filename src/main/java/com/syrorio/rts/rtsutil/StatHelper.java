package com.syrorio.rts.rtsutil;

import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The paths of the server's statistics tree. A server is "//host[:port]", its containers and
 * elements follow as segments:
 * <pre>
 *   //host:port                          Server
 *     /Databases/db                      Databases, Database
 *       /EJB/jar/home, /EJB2/jar/home    EJB, EjbJar, EjbHome (EJB2, Ejb2Jar, Ejb2Home)
 *       /Objects/name                    Objects, Object
 *     /JDBCConnectionPools/pool          JDBCConnectionPools, ConnectionPool
 *     /ConnectorConnectionPools/pool     ConnectorConnectionPools, ConnectionPool
 *     /Sessions/id, /Threads/name        Sessions, Session; Threads, Thread
 * </pre>
 * A cluster is "//cluster:name", and its servers "//cluster:name/host:port" with the same
 * segments below.
 */
public class StatHelper
{
    private static final String s_CLUSTER = "cluster:";

    private static final String[] s_CONTAINERS = {
        "Server", "Cluster", "Databases", "Database", "EJB", "EJB2", "EjbJar", "Ejb2Jar", "Objects",
        "JDBCConnectionPools", "ConnectorConnectionPools", "Sessions", "Threads",
    };

    /** The kinds of business-object triggers, one object holder each. */
    private static final String[] s_TRIGGER_TYPES = {
        "ServerTrigger", "ClusterTrigger", "DataSourceTrigger", "ScheduleTrigger", "InvokedTrigger",
        "MailTrigger", "HTTPTrigger", "TableTrigger",
    };

    public static String[] getTriggerTypes()
    {
        return s_TRIGGER_TYPES.clone();
    }

    public static boolean isContainer(String type)
    {
        for (int i = 0; i < s_CONTAINERS.length; i++)
            if (s_CONTAINERS[i].equals(type))
                return true;
        return false;
    }

    /**
     * { cluster spec, server spec, the rest of the path }: the cluster spec is "cluster:name" or
     * null, the server spec the server's URL ("http://host:port") or null for the cluster itself,
     * the rest the segments below the server ("" when none).
     */
    public static String[] splitPath(String path)
    {
        String[] parts = new String[3];
        String rest = path.startsWith("//") ? path.substring(2) : path;
        int slash = rest.indexOf('/');
        String first = (slash < 0) ? rest : rest.substring(0, slash);
        rest = (slash < 0) ? "" : rest.substring(slash + 1);
        if (first.startsWith(s_CLUSTER)) {
            parts[0] = first;
            if (rest.length() == 0)
                return new String[] { first, null, "" };
            slash = rest.indexOf('/');
            first = (slash < 0) ? rest : rest.substring(0, slash);
            rest = (slash < 0) ? "" : rest.substring(slash + 1);
        }
        parts[1] = "http://" + first;
        parts[2] = rest;
        return parts;
    }

    /**
     * { name, type, Boolean container } of the element at path; the type is null for a path
     * outside the tree.
     */
    public static Object[] getElementFromPath(String path)
    {
        String[] parts = splitPath(path);
        if (null == parts[1])
            return element(parts[0].substring(s_CLUSTER.length()), "Cluster");

        Vector seg = new Vector();
        for (StringTokenizer tok = new StringTokenizer(parts[2], "/"); tok.hasMoreTokens();)
            seg.addElement(tok.nextToken());
        int n = seg.size();
        if (0 == n)
            return element(parts[1].substring("http://".length()), "Server");
        String top = (String)seg.elementAt(0);
        String name = (String)seg.elementAt(n - 1);
        String type = null;
        if ("Databases".equals(top)) {
            if (n <= 2) {
                type = new String[] { "Databases", "Database" }[n - 1];
            } else {
                String kind = (String)seg.elementAt(2);
                if ("EJB".equals(kind) && n <= 5)
                    type = new String[] { "EJB", "EjbJar", "EjbHome" }[n - 3];
                else if ("EJB2".equals(kind) && n <= 5)
                    type = new String[] { "EJB2", "Ejb2Jar", "Ejb2Home" }[n - 3];
                else if ("Objects".equals(kind) && n <= 4)
                    type = new String[] { "Objects", "Object" }[n - 3];
            }
        } else if (n <= 2) {
            if ("JDBCConnectionPools".equals(top) || "ConnectorConnectionPools".equals(top))
                type = (1 == n) ? top : "ConnectionPool";
            else if ("Sessions".equals(top))
                type = (1 == n) ? top : "Session";
            else if ("Threads".equals(top))
                type = (1 == n) ? top : "Thread";
        }
        return element(name, type);
    }

    private static Object[] element(String name, String type)
    {
        return new Object[] { name, type, Boolean.valueOf(isContainer(type)) };
    }
}
