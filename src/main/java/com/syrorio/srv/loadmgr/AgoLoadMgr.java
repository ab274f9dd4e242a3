package com.syrorio.srv.loadmgr;

import com.syrorio.lb.api.AgiLBAdmin;
import com.syrorio.lb.api.AgiLBMgr;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.net.MalformedURLException;
import java.rmi.NotBoundException;
import java.rmi.RemoteException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.rmi.PortableRemoteObject;

import org.omg.CORBA.COMM_FAILURE;

/**
 * Represents a single Load Manager in a Group.
 */
public class AgoLoadMgr implements AgiLBAdmin
{
	/**
	 * Table and column names shared by the three SQL strings below; renaming one changes every
	 * statement built from it.
	 */
	public static final String s_TabLoadMgr		= "AgLoadMgr";
	public static final String s_ColLMGroupID	= "LMGroupID";
	public static final String s_ColLMHost		= "LMHost";
	public static final String s_ColLMPort		= "LMPort";
	public static final String RMI_PREFIX		= "rmi://";

	/**
	 * Used in place of a port equal to g_defaultValue (-1), both from callers and from rows read
	 * in lookup.
	 */
	public static final int g_defaultLoadMgrPort = 54891;
	public static final int g_defaultValue       = -1;

	private int				m_lmGroupID;//group ID the load manager is part of
	private String			m_lmHost;	//IP or host name of the load manager host
	private int				m_lmPort;	//port the load manager is listening on
	/**
	 * Built by getNormalizedName as the lower-cased host, ":" and the resolved port; it is the key
	 * used in the Hashtable returned by lookup.
	 */
	private String			m_name;		//unique identifier within all groups
	private AgiLBMgr		m_lbMgr;

	//--------------------------------------------------------------------------------
	// SQL statements
	//--------------------------------------------------------------------------------
	private static final String s_INSERT = "INSERT INTO " + s_TabLoadMgr +
	                                       " (" +
                                           s_ColLMGroupID + ", " +
                                           s_ColLMHost + ", " +
                                           s_ColLMPort + ") VALUES (?, ?, ?)";

	/**
	 * Matches all three columns, so only rows with this exact group, host and port are removed;
	 * the host is compared as given, not lower-cased.
	 */
	private static final String s_DELETE = "DELETE FROM " + s_TabLoadMgr +
	                                       " WHERE " +
										   s_ColLMGroupID + "=? AND " +
										   s_ColLMHost + "=? AND " +
										   s_ColLMPort + "=?";

	/**
	 * Host is selected first and port second; lookup reads them by position 1 and 2, so this
	 * column order must stay.
	 */
	private static final String s_GET_LOAD_MGRS = "SELECT " +
	                                              s_ColLMHost + ", " +
                                                  s_ColLMPort +
	                                              " FROM " + s_TabLoadMgr +
	                                              " WHERE " + s_ColLMGroupID + "=?";
    /**
     * AgoLoadMgr constructor
     *
     * @param   groupID       the unique identifier for the Load Manager Group
     * @param   lmHost        the host the Load Manager Group resides on
     * @param   lmPort        the port that the Load Manager is listening on
     *
     * @throws RemoteException
     * @throws MalformedURLException
     * @throws NotBoundException
     * @throws IOException
     */
    public AgoLoadMgr (int groupID, String lmHost, int lmPort)
                            throws RemoteException, MalformedURLException, NotBoundException, IOException
	{
		m_lmGroupID	= groupID;
		m_lmHost	= lmHost;
			// The port is resolved before the name is built, so the name, URI, lookup string and
			// stored row all carry the real port. Example: (7, "Alpha", -1) gives port 54891 and
			// name "alpha:54891".
			m_lmPort	= (g_defaultValue == lmPort) ? g_defaultLoadMgrPort : lmPort;
		// lmHost must be non-null; lower-casing it throws NullPointerException otherwise.
		m_name		= getNormalizedName(lmHost, m_lmPort);
	}// end AgoLoadMgr constructor//
/**
 * Attempts to give a reference to the LoadBalancer Mgr object
 * using SilverStreams rmi-less indirection.
 *
 * Looks up the LoadBalancer under the name of
 * "sssw://"+m_lmHost+"/RMI:"+m_lmPort+"/SilverStream-LoadBalancer"
 *
 * @exception RemoteException
 */
    public void registerWithLB()
                            throws RemoteException
    {
    // Uses the host as given, not lower-cased, and the resolved port.
    String  rmiLookup = new StringBuffer().
                            append("sssw://").
                            append(m_lmHost).
                            append("/RMI:").
                            append(m_lmPort).
                            append("/").
                            append("SilverStream-LoadBalancer").
                            toString();
    InitialContext  ctx = null;
        try
        {
            ctx = new InitialContext();

            Object  obj = ctx.lookup(rmiLookup);

            // PortableRemoteObject.narrow rather than a plain cast, as RMI-IIOP requires for
            // remote references.
            m_lbMgr = (AgiLBMgr) PortableRemoteObject.narrow(obj, AgiLBMgr.class);
        }
        catch (NamingException qEx)
        {
            // Naming errors and CORBA communication failures both surface as RemoteException
            // carrying the lookup string; m_lbMgr keeps its previous value.
            throw new RemoteException(LMGRsrc.getIC().buildMessage(0, rmiLookup, null));
        }
        catch (COMM_FAILURE qEx)
        {
            throw new RemoteException(LMGRsrc.getIC().buildMessage(0, rmiLookup, null));
        }
        finally
        {
            // A failure to close is ignored so it cannot replace the lookup result or its
            // exception.
            if (null != ctx)
            try
            {
                ctx.close();
            }
            catch (NamingException ignoredEx)
            {
            }
        }// end finally//
    }// end registerWithLB//

	/**
	 * Returns the URI path to the LoadManager server object
	 *
	 * @return	the prefixed URI
	 */
	public String getURI()
	{
		return RMI_PREFIX + m_name;
	}// end getURI//

	public String getName()
	{
		return m_name;
	}// end getName//

	public String getHost()
	{
	    return m_lmHost;
	}// end getHost//

	public int getPort()
	{
	    return m_lmPort;
	}// end getPort//

	//---------------------------------------------------------------------------------
	//Admin methods for forwarding to the actual managers
	//---------------------------------------------------------------------------------
	public void shutdown() throws RemoteException
	{
		// Admin calls are silently skipped until registerWithLB has succeeded.
		if (null != m_lbMgr)
			m_lbMgr.shutdown();
	}// end shutdown//

	public void initPropFile(int maxDispatcherConnections) throws RemoteException, IOException
	{
		if (null != m_lbMgr)
			m_lbMgr.initPropFile(maxDispatcherConnections);
	}// end initPropFile//

	public void addDispatcherToPropFile(String dispatcherName) throws RemoteException, IOException
	{
		if (null != m_lbMgr)
			m_lbMgr.addDispatcherToPropFile(dispatcherName);
	}// end addDispatcherToPropFile//

	public void addDispatchersToPropFile(Hashtable dispRecs) throws RemoteException, IOException
	{
		if (null != m_lbMgr)
		{
			// Only the keys are used, and each must be a String or the cast throws
			// ClassCastException.
			Enumeration e = dispRecs.keys();
			while (e.hasMoreElements())
			{
				String dispatcherString = (String) e.nextElement();
				addDispatcherToPropFile(dispatcherString);
			}// end while//
		}// end if//
	}// end addDispatchersToPropFile//

	/**
	 * Returns a unique string identifier.
	 * This string should not be parsed.
	 *
	 * Line Syntax: groupID$machine:port
	 *
	 * @return a unique identifier string for this item
	 */
	public String toString()
	{
		StringBuffer buf = new StringBuffer(String.valueOf(m_lmGroupID));

		buf.append("$");
		buf.append(m_lmHost);
		buf.append(":");
		buf.append(m_lmPort);

		return buf.toString();
	}// end toString//

	/**
	 * Inserts a new Load Manager into the backing store
	 *
	 * @param   dbConn        the connection to the backing store
	 * @return  true if successful
	 * @throws SQLException
	 */
	public boolean insert(AgConnection dbConn) throws SQLException
	{
		boolean          status = false;
		// prepareStatement runs outside the try, so if it throws there is no statement to close.
		PreparedStatement  dbStmt = dbConn.prepareStatement(s_INSERT);

		try
		{
			dbStmt.setInt(1, m_lmGroupID);
			dbStmt.setString(2, m_lmHost);
			dbStmt.setInt(3, m_lmPort);

			int rows = dbStmt.executeUpdate();
	        // True only when exactly one row was inserted.
	        status = (1 == rows);
		}// end try//
		finally
		{
			if (null != dbStmt)
				dbStmt.close();
		}// end finally//

		return status;
	}// end insert//

	/**
	 * Deletes a Load Manager from the backing store
	 *
	 * @param   dbConn        the connection to the backing store
	 * @return  true if successful
	 * @throws SQLException
	 */
	public boolean delete(AgConnection dbConn) throws SQLException
	{
		boolean          status = false;
		PreparedStatement  dbStmt = dbConn.prepareStatement(s_DELETE);

		try
		{
			dbStmt.setInt(1, m_lmGroupID);
			dbStmt.setString(2, m_lmHost);
			dbStmt.setInt(3, m_lmPort);

			int rows = dbStmt.executeUpdate();
			// Duplicate rows for the same group, host and port are all deleted, but then the
			// result is false because more than one row changed.
			status   = (1 == rows);
		}// end try//
		finally
		{
			if (null != dbStmt)
				dbStmt.close();
		}// end finally//

		return status;
	}// end delete//

	/**
	 * Static method that provides a way of normalizing
	 * the name of the hostname + ":" + port
	 *
	 * @param   lmHost
	 * @param   lmPort
	 * @return  the name to lookup or store this item under.
	 */
	private static final String getNormalizedName(String lmHost, int lmPort)
	{
		// Lower-casing makes the key independent of host case: "Alpha" and "ALPHA" on the same
		// port give the same name.
		StringBuffer buf  = new StringBuffer(lmHost.toLowerCase());
		buf.append(":");
		buf.append(lmPort);

		String name = buf.toString();
		buf = null;

		return name;
	}// end getNormalizedName//

	/**
	 * Retrieves the Load Managers for a given group
	 *
	 * @param   dbConn
	 * @param   groupID        the unique identifier of the Load Manager Group
	 * @return  a Hashtable of Load Managers
	 * @throws SQLException
	 * @throws MalformedURLException
	 * @throws NotBoundException
	 * @throws IOException
	 * @throws RemoteException
	 */
	public static Hashtable lookup(AgConnection dbConn, int groupID)
	              	 throws SQLException, MalformedURLException, NotBoundException, IOException, RemoteException
	{
		ResultSet        rs   = null;
		Hashtable          group = new Hashtable();
		PreparedStatement  dbStmt = dbConn.prepareStatement(s_GET_LOAD_MGRS);

		try
		{
			dbStmt.setInt(1, groupID);

			rs = dbStmt.executeQuery();
			while(rs.next())
			{
				String         lmHost = rs.getString(1);
				int            lmPort = rs.getInt(2);
				AgoLoadMgr cmgr   = new AgoLoadMgr(groupID, lmHost, lmPort);
				// Rows whose host differs only in case, with the same port, share a key;
				// Hashtable.put keeps the later row.
				group.put(cmgr.getName(), cmgr);
			}// end while//
		}// end try
		finally
		{
			// The result set is closed before the statement that produced it.
			if (null != rs)
			{
				rs.close();
			}// end if//
			if (null != dbStmt)
			{
				dbStmt.close();
			}// end if//
		}// end finally//

		return group;
	}// end lookup//
}// end AgoLoadMgr//
