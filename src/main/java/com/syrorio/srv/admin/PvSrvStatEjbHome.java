package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoEjbHomeStats;
import com.syrorio.srv.ejb.AgoEJBContainer;
import com.syrorio.srv.ejb.AgoEJBHome;

import java.util.Enumeration;

/**
 * <P><I><B>Description:</B></I><BR>
 * This class provides a set of statistics about EJB Home.
 */
class PvSrvStatEjbHome extends PvSrvStatElement implements AgiAdmStatElement
{

	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Sole constructor.
	 * 
	 * @param		name				<TT>String</TT> containing the name of
	 * the server element concatenated with its parent.
	 * @param		type				<TT>String</TT> containing the type of
	 * the server element.
	 * @param		path				<TT>String</TT> containing the literal
	 * path name of the server element.
	 * @param		server				<TT>AgiServer</TT> object.
	 */
	public PvSrvStatEjbHome( String name, String type, String path, AgiServer server )
	{
		super( name, type, path, server );

		// The owner database sits at path depth 4 for a home. setPath uses the same depth.
		m_ownerDBName = getParentFromPath( path, 4 );
	}

	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Empty Constructor.
	 * 
	 */
	protected PvSrvStatEjbHome()
	{
		super();
	}

	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Sets the path of the server element in the hierarchy served by certain database.
	 * 
	 * @param	path	<TT>String</TT> containing the literal path name
	 * of the server element.
	 */
	public void setPath( String path )
	{
		// Store the element path name.
		super.setPath( path );
		// Gets the hosting database level to get the owner database name.
		m_ownerDBName = getParentFromPath( path, 4 );
	}

	/**
     * <P><I><B>Description:</B></I><BR>
	 * Implementation of equals method for this class, this is a soft equals using
	 * only the unique names.
	 *
	 */
	public boolean equals(Object obj)
	{
		boolean eq = false;
		if ((obj != null) && (obj instanceof PvSrvStatEjbHome))
		{
			PvSrvStatEjbHome info = (PvSrvStatEjbHome) obj;
			// Equality rests on the unique name alone. Path and statistics are ignored.
			if (getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}
		return eq;
	}

	/**
	  * <P><I><B>Description:</B></I><BR>
	  * Returns a description of the PvSrvStatEjbHome object.
	  * 
	  * @return	A string describing certain PvSrvStatEjbHome object.
	  */
	public String toString()
	{
		// Build the header.
		String str = getClass().getName()+"@"+Integer.toHexString(hashCode())+": ";
		// Add the description.
		String[] summary = new String[3];
		summary[0] = m_name;
		// Only the label passed to message 130 distinguishes this class in the description.
		summary[1] = m_IC.getString(145);
		summary[2] = m_path;
		str += m_IC.buildMessage(130, summary);

		// all done
		return str;
	}

	/**
     * <P><I><B>Description:</B></I><BR>
     * The <CODE>setStatDescriptor</CODE> method sets the statistics descriptor.
	 *
	 */
	protected synchronized void setStatDescriptor( ) throws
		AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Check if the stat descriptor is already set.
		if ( null != m_statDescriptor )
		{
			// The descriptor is loaded once, under the instance lock.
			return;
		}
		// Gets the EJB Home descriptor.
		m_statDescriptor = AgoEjbHomeStats.getDescriptor();
		setStatInfos();
	}

	/**
     * <P><I><B>Description:</B></I><BR>
     * The <CODE>setStatistics</CODE> method sets the statistics data.
	 *
	 */
	protected synchronized void setStatistics( ) throws
		AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Check if statistics are already set.
		if ( null != m_statistics )
		{
			// Statistics are cached once found. A missing database, container or matching home
			// leaves them null, so the next call scans again.
			return;
		}
		// Get a reference on the wanted database.
		AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase( m_ownerDBName );
		if ( null == webbase )
		{
			// Return immediately.
			return;
		}
		// Get its EJB Container.
		AgoEJBContainer ejbContainer = (AgoEJBContainer) webbase.getEJBContainer();
		// Check if it is present.
		if ( null == ejbContainer )
		{
			// Return immediately.
			return;
		}
		// Get the collection of home objects.
		Enumeration	homeObjs = ejbContainer.enumerateHomeObjects();
		
		// Variable to receive the current Home Objects.
		AgoEJBHome homeObj = null;
		// Loop on all the home Objects.
		while ( homeObjs.hasMoreElements() )
		{
			// Get the home object.
			homeObj = (AgoEJBHome) homeObjs.nextElement();
			// Get the home name.
			String homeName = homeObj.getInfo().getHomeInterfaceName();
			// If it is the one we're looking for, use it.
			if ( homeName.equalsIgnoreCase( getName() ) )
			{
				// Store the statistics object.
				m_statistics = homeObj.getHomeStatistics();
				// The first home whose interface name matches, ignoring case, wins. Later homes
				// with the same name are never reached.
				return;
			}
		}
		// No matching home was found; statistics stay unset.
	}

}
