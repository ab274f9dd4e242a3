package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoEjbJarStats;
import com.syrorio.srv.ejb.AgoEJBBeanInfo;
import com.syrorio.srv.ejb.AgoEJBContainer;
import com.syrorio.srv.ejb.AgoEJBHome;

import java.util.Enumeration;

/**
 * <P><I><B>Description:</B></I><BR>
 * This class provides a set if statistics about dserver Ejb Jar.<br>
 * It provides also the enumeration of the EJB homes of the jar.
 */
class PvSrvStatEjbJar extends PvSrvStatContainer implements AgiAdmStatContainer
{
	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Empty Constructor.
	 * 
	 */
	protected PvSrvStatEjbJar()
	{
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
	public PvSrvStatEjbJar( String name, String type, String path, AgiServer server )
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
		// A missing database or EJB container returns null rather than an empty enumeration, after
		// m_children has been cleared.
		if ( null == webbase )
		{
			// Return immediately.
			return( null );
		}
		// Get its EJB Container.
		AgoEJBContainer ejbContainer = (AgoEJBContainer) webbase.getEJBContainer();
		// Check if it is present.
		if ( null == ejbContainer )
		{
			// Return immediately.
			return( null );
		}
		
		// All homes of the container are scanned and kept only when the jar file name equals this
		// element's name exactly, case included. Each matching home gives one child, in the order
		// the container enumerates them.
		try
		{
			// Get the collection of home objects.
			Enumeration	homeObjs = ejbContainer.enumerateHomeObjects();
			// Loop on all the home objects.
			while ( homeObjs.hasMoreElements() )
			{
				// Get the home object.
				AgoEJBHome ejbHome = (AgoEJBHome) homeObjs.nextElement();
				// get the bean info.
				AgoEJBBeanInfo info = ejbHome.getInfo();
				// Get the home name.
				String homeName = info.getHomeInterfaceName();
				// Get the jar file name associated to this Home instance.
				String jarFileName = info.getJarFileName();
				// Check if it equals what we want.
				if ( jarFileName.equals( getName() ) )
				{
					// Build the path for this object.
					path = getChildPath( getPath(), homeName );
					// Get the statistic element corresponding to the passed in path.
					child = (PvSrvStatElement) m_server.getStatElement( path );
					// Add it to the children.
					m_children.addElement( child );
				}
			}
		}
		catch( Exception ex )
		{
			// Any failure is wrapped with the cause kept. m_children may then be partly filled.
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
		boolean eq = false;
		if ((obj != null) && (obj instanceof PvSrvStatEjbJar))
		{
			PvSrvStatEjbJar info = (PvSrvStatEjbJar) obj;
			// Equality rests on the unique name alone.
			if (getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}
		return eq;
	}
	
	/**
	  * <P><I><B>Description:</B></I><BR>
	  * Returns a description of the PvSrvStatEjbJar object.
	  * 
	  * @return	A string describing certain PvSrvStatEjbJar object.
	  */
	public String toString()
	{
		// Build the header.
		String str = getClass().getName()+"@"+Integer.toHexString(hashCode())+": ";
		// Add the description.
		String[] summary = new String[3];
		summary[0] = m_name;
		// Only the label passed to message 130 differs from the other stat classes.
		summary[1] = m_IC.getString(138);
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
			m_statDescriptor = AgoEjbJarStats.getDescriptor();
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
		// Get its EJB Container.
		AgoEJBContainer ejbContainer = (AgoEJBContainer) webbase.getEJBContainer();
		// Check if it is present.
		if ( null == ejbContainer )
		{
			// Return immediately.
			return;
		}
		// Gets the EJB Jar statistics.
		m_statistics = ejbContainer.getEjbJarStatistics( getName() );
	}

}
