package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rts.adminapi.AgiAdmStatContainer;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.api.AgiServer;
import com.syrorio.srv.api.AgoEjbContainerStats;
import com.syrorio.srv.ejb.AgoEJBBeanInfo;
import com.syrorio.srv.ejb.AgoEJBContainer;
import com.syrorio.srv.ejb.AgoEJBHome;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * <P><I><B>Description:</B></I><BR>
 * This class provides a set if statistics about dserver EJB Container.<br>
 * It provides also the enumeration of the EJB Jar file used by itself.
 */
class PvSrvStatEJBContainer extends PvSrvStatContainer implements AgiAdmStatContainer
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
	public PvSrvStatEJBContainer( String name, String type, String path, AgiServer server )
	{
		super( name, type, path, server );
		
		// The owner database name is taken from the path at depth 2. setPath repeats the same
		// call, so the two must change together or the element will look up a different database
		// depending on how it was built.
		m_ownerDBName = getParentFromPath( path, 2 );
	}

	/**
	 * <P><I><B>Description:</B></I><BR>
	 * Empty Constructor.
	 * 
	 */
	protected PvSrvStatEJBContainer()
	{
		// m_ownerDBName stays unset until setPath is called. Children and statistics lookups use
		// it to find the database.
		super();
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
		// A missing database or EJB container returns null, not an empty enumeration. m_children
		// has already been cleared by this point, so callers must check for null.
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
		// Variables to scan the Home Objects.
		Enumeration	homeObjs = null;
		// The jar name is both key and value, so each jar is listed once however many homes it
		// holds. For example, three homes spread over two jars give two children. Hashtable order
		// is not defined, so child order can vary between calls.
		Hashtable				EjbJarNames = new Hashtable();
		
		// Any failure in the scan is wrapped below, including the one Hashtable.put raises for a
		// null jar name. m_children may then hold a partial list.
		try
		{
			// Get the collection of home objects.
			homeObjs = ejbContainer.enumerateHomeObjects();
			// Loop on all the home objects.
			while ( homeObjs.hasMoreElements() )
			{
				// Get the home object.
				AgoEJBHome ejbHome = (AgoEJBHome) homeObjs.nextElement();
				// get the bean info.
				AgoEJBBeanInfo info = ejbHome.getInfo();
				// Get the jar file name associated to this Home instance.
				String jarFileName = info.getJarFileName();
				// Add it to the collection of Ejb jar file name,
				EjbJarNames.put( jarFileName, jarFileName );
			}
			// Get the collection of EJB Jar file name.
			Enumeration	e = EjbJarNames.elements();
			// Loop on all the collection items.
			while ( e.hasMoreElements() )
			{
				// Get the EJB jar file name.
				String jarFileName = (String) e.nextElement();
				// Build the corresponding path.
				path = getChildPath( getPath(), jarFileName );
				// Get the statistic element corresponding to the passed in path.
				child = (PvSrvStatElement) m_server.getStatElement( path );
				// Add it to the children.
				m_children.addElement( child );
			}
		}
		catch( Exception ex )
		{
			// The original exception is passed in, so its cause is kept.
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
		m_ownerDBName = getParentFromPath( path, 2 );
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
		if ((obj != null) && (obj instanceof PvSrvStatEJBContainer))
		{
			PvSrvStatEJBContainer info = (PvSrvStatEJBContainer) obj;
			if (getUniqueName().equals(info.getUniqueName()))
			{
				eq = true;
			}
		}
		return eq;
	}
	
	/**
	  * <P><I><B>Description:</B></I><BR>
	  * Returns a description of the PvSrvStatEJBContainer object.
	  * 
	  * @return	A string describing certain PvSrvStatEJBContainer object.
	  */
	public String toString()
	{
		// Build the header.
		String str = getClass().getName()+"@"+Integer.toHexString(hashCode())+": ";
		// Add the description.
		String[] summary = new String[3];
		// Every stat class here uses message 130 with name, label and path. Only the label string
		// differs per class.
		summary[0] = m_name;
		summary[1] = m_IC.getString(137);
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
			// The descriptor is loaded once per instance. The method is synchronized so concurrent
			// callers cannot load it twice.
			return;
		}
		try
		{
			// Gets the EJB Container descriptor.
			m_statDescriptor = AgoEjbContainerStats.getDescriptor();
			// This runs only on the first call, after the descriptor is stored. If it throws, the
			// descriptor stays set and later calls return early without retrying.
			setStatInfos();
		}
		catch( AgoUnrecoverableSystemException agousx )
		{
			// Both exception types propagate unchanged.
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
			// Statistics are cached once found. A missing database or container leaves
			// m_statistics null, so the next call tries again.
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
		// Gets the EJB Container statistics.
		m_statistics = ejbContainer.getEjbContainerStatistics();
	}

}
