package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoEjb2HomeStats;
import com.syrorio.srv.ejb2.base.AgoBeanInfo;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoEJBBase;
import com.syrorio.srv.ejb2.base.AgoHome;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import java.util.Collection;
import java.util.Iterator;

/**
 * <P><I><B>Description:</B></I><BR>
 * This class provides a set of statistics about EJB 2 Home.
 */
class PvSrvStatEjb2Home extends PvSrvStatElement implements AgiAdmStatElement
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
	public PvSrvStatEjb2Home( String name, String type, String path, AgiServer server )
	{
		super( name, type, path, server );

		// The owner database sits at path depth 4 for a home. setPath uses the same depth, so keep
		// the two in step.
		m_ownerDBName = getParentFromPath( path, 4 );
	}

	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Empty Constructor.
	 * 
	 */
	protected PvSrvStatEjb2Home()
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
		if ((obj != null) && (obj instanceof PvSrvStatEjb2Home))
		{
			PvSrvStatEjb2Home info = (PvSrvStatEjb2Home) obj;
			// Equality rests on the unique name alone. Path and cached statistics are ignored.
			if (getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}
		return eq;
	}

	/**
	  * <P><I><B>Description:</B></I><BR>
	  * Returns a description of the PvSrvStatEjb2Home object.
	  * 
	  * @return	A string describing certain PvSrvStatEjb2Home object.
	  */
	public String toString()
	{
		// Build the header.
		String str = getClass().getName()+"@"+Integer.toHexString(hashCode())+": ";
		// Add the description.
		String[] summary = new String[3];
		summary[0] = m_name;
		// Only the label passed to message 130 distinguishes this class in the description.
		summary[1] = m_IC.getString(146);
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
			// The descriptor is loaded once, under the instance lock, and setStatInfos runs only
			// on that first load.
			return;
		}
		// Gets the EJB 2 Home descriptor.
		m_statDescriptor = AgoEjb2HomeStats.getDescriptor();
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
			// leaves them null, so the next call searches again.
			return;
		}
		// Get a reference on the wanted database.
		AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase( m_ownerDBName );
		if ( null == webbase )
		{
			// Return immediately.
			return;
		}
		// Get its EJB 2 Container.
		AgoEJB2Container ejb2Container = (AgoEJB2Container) webbase.getEJB2Container();
		// Check if it is present.
		if ( null == ejb2Container )
		{
			// Return immediately.
			return;
		}
		// Get the collection of home objects.
		Collection homeObjs = ejb2Container.enumerateHomes();
		// Variables to scan the Home Objects.
		Iterator scan = homeObjs.iterator();
		// Variable to receive the current Home Objects.
		AgoEJBBase homeObj = null;
		// Loop on all the home Objects.
		while ( scan.hasNext() )
		{
			// Get the home object.
			homeObj = (AgoEJBBase) scan.next();
			// get the bean info.
			AgoBeanInfo info = homeObj.getBeanInfo();
			// Skip beans without remote/local home information.
			if ( !(info instanceof AgoRemoteLocalBeanInfo) )
			{
				// Bean info of any other type carries no home interface names, so it can never
				// match.
				continue;
			}
			// Get the home names.
			String remoteHomeName =
				((AgoRemoteLocalBeanInfo) info).getRemoteHomeInterfaceName();
			// The name is compared case-insensitively against both the remote and the local home
			// name. equalsIgnoreCase returns false for a null argument, so a bean with only one
			// kind of home can still match.
			String localHomeName =
				((AgoRemoteLocalBeanInfo) info).getLocalHomeInterfaceName();
			// If it is the one we're looking for, use it.
			if ( getName().equalsIgnoreCase( remoteHomeName )
				 || getName().equalsIgnoreCase( localHomeName ))
			{
				// Store the statistics object.
				m_statistics = ((AgoHome) homeObj).getHomeStatistics();
				// The first matching home wins and the rest are not examined.
				return;
			}
		}
		// No matching home was found; statistics stay unset.
	}

}
