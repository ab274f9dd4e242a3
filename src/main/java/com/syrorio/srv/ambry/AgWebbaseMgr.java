package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgiStatistics;
import com.syrorio.rts.rtsutil.AgoStatistics;
import com.syrorio.rts.rtsutil.DBRegistry;
import com.syrorio.srv.api.AgiSession;
import com.syrorio.srv.api.AgoWebbasesStats;
import com.syrorio.srv.dbutil.AgInfo;
import com.syrorio.srv.dbutil.InfoHelper;
import com.syrorio.srv.dbutil.MalformedDBEnvException;
import com.syrorio.srv.dbutil.dbEnv;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The open webbases of this process. The system database ("webmaster") is opened first by
 * initWebMaster; every other database is opened on its first lookup, from its row in the
 * webmaster's AgInfo table, and kept open under its name (matched without regard to case).
 */
public class AgWebbaseMgr
{
    private static final AgWebbaseMgr s_mgr = new AgWebbaseMgr();

    private AmbryWebbase m_webmaster;
    private final Hashtable m_webbases = new Hashtable();
    private final AgoStatistics m_stats =
        new AgoStatistics("Databases", "Statistics for the databases", AgoWebbasesStats.getDescriptor());
    private int m_minConns = 1;
    private int m_maxConns = 10;

    private AgWebbaseMgr()
    {
    }

    public static AgWebbaseMgr getWebbaseMgr()
    {
        return s_mgr;
    }

    /**
     * The session of the current server thread, for reads made on its behalf.
     */
    public static AgiSession getSession()
    {
        return AmbryThread.getCurrentSession();
    }

    /**
     * The webbase of the named database, opened on first use.
     */
    public static AmbryWebbase lookup(String dbname) throws DBXFailedToConnect, DBXFailedInitialization
    {
        return s_mgr.open(dbname);
    }

    /**
     * Opens the system database on env. Its schema is the one stored in its AgInfo row, or
     * schema when that row has none. The pools of databases opened later get the same sizes.
     */
    public synchronized AmbryWebbase initWebMaster(dbEnv env, AgMetaData schema, int minConns, int maxConns)
        throws DBXFailedToConnect, DBXFailedInitialization
    {
        m_minConns = minConns;
        m_maxConns = maxConns;
        AgInfo info = null;
        AgConnection conn = null;
        try {
            conn = com.syrorio.srv.sql.AgConnectionFactory.create(env, false);
            info = InfoHelper.lookup(conn, env.getDBName());
        } catch (SQLException x) {
            throw new DBXFailedToConnect(env.getDBName() + ": " + x.getMessage());
        } catch (Exception x) {
            throw new DBXFailedInitialization(x, env.getDBName());
        } finally {
            try {
                if (null != conn)
                    conn.close();
            } catch (SQLException x) {
            }
        }
        if (null != schema && (null == info || null == info.getDBSchema())) {
            if (null == info)
                info = new AgInfo(env.getDBName(), null, schema);
            else
                info.setDBSchema(schema);
        }
        m_webmaster = new AmbryWebbase(env.getDBName(), env, info, null, null, minConns, maxConns);
        add(env.getDBName(), m_webmaster);
        return m_webmaster;
    }

    public AmbryWebbase getWebmaster()
    {
        return m_webmaster;
    }

    /**
     * The webbase of the named database, opened if need be; null when it cannot be opened.
     */
    public AmbryWebbase getWebbase(String dbname)
    {
        try {
            return open(dbname);
        } catch (DBXception x) {
            return null;
        }
    }

    /**
     * The webbases open now.
     */
    public synchronized Enumeration getDatabases()
    {
        return new Vector(m_webbases.values()).elements();
    }

    /**
     * The names of the databases registered in the system database.
     */
    public Enumeration getDBNames()
    {
        try {
            return m_webmaster.enumerateNames();
        } catch (SQLException x) {
            return new Hashtable().keys();
        }
    }

    /**
     * How many databases are open, and have been opened.
     */
    public AgiStatistics getAgiStatistics()
    {
        return m_stats;
    }

    private void add(String dbname, AmbryWebbase wb)
    {
        m_webbases.put(key(dbname), wb);
        m_stats.inc(AgoWebbasesStats.WEBBASES_OPEN);
        m_stats.inc(AgoWebbasesStats.WEBBASES_OPENED);
    }

    synchronized void remove(String dbname)
    {
        AmbryWebbase wb = (AmbryWebbase)m_webbases.remove(key(dbname));
        if (null != wb)
            m_stats.dec(AgoWebbasesStats.WEBBASES_OPEN);
        if (wb == m_webmaster)
            m_webmaster = null;
    }

    private static String key(String dbname)
    {
        return dbname.toUpperCase();
    }

    private synchronized AmbryWebbase open(String dbname) throws DBXFailedToConnect, DBXFailedInitialization
    {
        if (null == dbname)
            throw new DBXFailedInitialization(null, "No database name");
        AmbryWebbase wb = (AmbryWebbase)m_webbases.get(key(dbname));
        if (null != wb)
            return wb;
        if (null == m_webmaster)
            throw new DBXFailedToConnect("The system database is not open: " + dbname);

        AgInfo info;
        AgInfo sysInfo;
        AgConnection conn = null;
        try {
            conn = m_webmaster.getConnection();
            info = InfoHelper.lookup(conn, dbname);
            sysInfo = (null == info) ? null : InfoHelper.lookupAgSysInfo(conn, info.getName());
        } catch (SQLException x) {
            throw new DBXFailedToConnect(dbname + ": " + x.getMessage());
        } catch (IOException x) {
            throw new DBXFailedInitialization(x, dbname);
        } finally {
            m_webmaster.releaseConnection(conn);
        }
        if (null == info)
            throw new DBXFailedInitialization(null, "No such database: " + dbname);

        try {
            dbEnv env = envOf(info);
            if (null != sysInfo && !sysInfo.getName().equalsIgnoreCase(info.getName()))
                wb = new AmbryWebbase(info.getName(), envOf(sysInfo), sysInfo, env, info,
                                      pool(info.getMinConns(), m_minConns), pool(info.getMaxConns(), m_maxConns));
            else
                wb = new AmbryWebbase(info.getName(), env, info, null, null,
                                      pool(info.getMinConns(), m_minConns), pool(info.getMaxConns(), m_maxConns));
        } catch (MalformedDBEnvException x) {
            throw new DBXFailedInitialization(x, dbname);
        }
        add(dbname, wb);
        return wb;
    }

    private static int pool(int stored, int dflt)
    {
        return (stored > 0) ? stored : dflt;
    }

    /**
     * The environment of an AgInfo row; credentials missing there come from the registry.
     */
    private static dbEnv envOf(AgInfo info) throws MalformedDBEnvException
    {
        dbEnv env = info.getDBEnv();
        if (null == env.getUser() || env.getUser().length() == 0) {
            String[] up = DBRegistry.getDBUserPass(info.getName());
            env.setUser(up[0]);
            env.setPasswd(up[1]);
        }
        return env;
    }
}
