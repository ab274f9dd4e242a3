package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoEjb2JarStats;
import com.syrorio.srv.ejb2.base.AgoBeanInfo;
import com.syrorio.srv.ejb2.base.AgoEJB2Container;
import com.syrorio.srv.ejb2.base.AgoEJBBase;
import com.syrorio.srv.ejb2.base.AgoRemoteLocalBeanInfo;

import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

/**
 * <P><I><B>Description:</B></I><BR>
 * This class provides a set if statistics about dserver Ejb 2 Jar.<br>
 * It provides also the enumeration of the EJB homes of the jar.
 */
class PvSrvStatEjb2Jar extends PvSrvStatContainer implements AgiAdmStatContainer
{
	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Empty Constructor.
	 * 
	 */
	protected PvSrvStatEjb2Jar()
	{
		// m_ownerDBName stays unset until setPath is called, so lookups before that find no
		// database.
		super();
	}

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
	public PvSrvStatEjb2Jar( String name, String type, String path, AgiServer server )
	{
		super( name, type, path, server );
		// The owner database sits at path depth 3 for a jar. setPath uses the same depth.
		m_ownerDBName = getParentFromPath( path, 3 );
	}

	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Returns the name of the server element enumerated objects.
	 * 
	 * @return		<TT>Enumeration</TT> containing the name of the server element
	 * enumerated objects.
	 */
	public Enumeration getChildren( int flags ) throws
		AgoUnrecoverableSystemException, AgoSecurityException
	{
		// Variable declarations/initialisations.
		PvSrvStatElement child = null;
		String path = null;
		// Empty array of children.
		m_children.clear();
		// Get a reference on the wanted database.
		AmbryWebbase webbase = AgWebbaseMgr.getWebbaseMgr().getWebbase( m_ownerDBName );
		// A missing database or EJB 2 container returns null rather than an empty enumeration,
		// after m_children has been cleared.
		if ( null == webbase )
		{
			// Return immediately.
			return( null );
		}
		// Get its EJB 2 Container.
		AgoEJB2Container ejb2Container = (AgoEJB2Container) webbase.getEJB2Container();
		// Check if it is present.
		if ( null == ejb2Container )
		{
			// Return immediately.
			return( null );
		}
		
		// The container returns only this jar's homes, so the loop needs no jar-name filter. A
		// bean with both a local and a remote home adds two children, local first. A bean with
		// neither adds none.
		try
		{
			// Get the collection of home objects.
			Collection homeObjs = ejb2Container.getAllHomesForJar( getName() );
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
				// Get the jar file name associated to this Home instance.
				String jarFileName = info.getJarFileName();
				// Skip beans without remote/local home information.
				if ( !(info instanceof AgoRemoteLocalBeanInfo) )
				{
					// Only remote/local bean info carries home names to build child paths from.
					continue;
				}
				else
				{
					// Get the remote home name.
					String remoteHomeName =
						((AgoRemoteLocalBeanInfo) info).getRemoteHomeInterfaceName();
					// Get the local home name.
					String localHomeName =
						((AgoRemoteLocalBeanInfo) info).getLocalHomeInterfaceName();
					//
					// Build the path for the local home element.
					//
					if ( null != localHomeName )
					{
						// Build the path for this object.
						path = getChildPath( getPath(), localHomeName );
						// Get the statistic element corresponding to the passed in path.
						child = (PvSrvStatElement) m_server.getStatElement( path );
						// Add it to the children.
						m_children.addElement( child );
					}
					//
					// Build the path for the remote home element.
					//
					if ( null != remoteHomeName )
					{
						// Build the path for this object.
						path = getChildPath( getPath(), remoteHomeName );
						// Get the statistic element corresponding to the passed in path.
						child = (PvSrvStatElement) m_server.getStatElement( path );
						// Add it to the children.
						m_children.addElement( child );
					}
				}
			}
		}
		catch( Exception ex )
		{
			// Any failure, including a missing stat element, is wrapped with the cause kept.
			// m_children may then be partly filled.
			throw new AgoUnrecoverableSystemException( ex, m_IC, 56 );
		}
		// Return the Enumeration object for this method.
		return( m_children.elements() );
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
		m_ownerDBName = getParentFromPath( path, 3 );
	}

	/**
     * <P><I><B>Description:</B></I><BR>
	 * Implementation of equals method for this class, this is a soft equals using
	 * only the unique names.
	 *
	 */
	public boolean equals(Object obj)
	{
		// Equality rests on the unique name alone.
		boolean eq = false;
		if ((obj != null) && (obj instanceof PvSrvStatEjb2Jar))
		{
			PvSrvStatEjb2Jar info = (PvSrvStatEjb2Jar) obj;
			if (getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}
		return eq;
	}
	
	/**
	  * <P><I><B>Description:</B></I><BR>
	  * Returns a description of the PvSrvStatEjb2Jar object.
	  * 
	  * @return	A string describing certain PvSrvStatEjb2Jar object.
	  */
	public String toString()
	{
		// Build the header.
		String str = getClass().getName()+"@"+Integer.toHexString(hashCode())+": ";
		// Add the description.
		String[] summary = new String[3];
		summary[0] = m_name;
		// Only the label passed to message 130 differs from the other stat classes.
		summary[1] = m_IC.getString(140);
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
			// The descriptor is loaded once under the instance lock. If setStatInfos throws, the
			// descriptor stays set and is not reloaded.
			return;
		}
		try
		{
			// Gets the EJB Jar descriptor.
			m_statDescriptor = AgoEjb2JarStats.getDescriptor();
			setStatInfos();
		}
		catch( AgoUnrecoverableSystemException agousx )
		{
			// Both exception types are rethrown unchanged.
			throw agousx;
		}
		catch( AgoSecurityException agosx )
		{
			throw agosx;
		}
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
			// Statistics are looked up by this jar's name and cached. A missing database or
			// container leaves them null so a later call retries.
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
		// Gets the EJB Jar statistics.
		m_statistics = ejb2Container.getEjbJarStatistics( getName() );
	}

}
