package com.syrorio.srv.ejb;

import com.syrorio.rt.util.AgiStatistics;

import javax.ejb.EJBHome;
import org.omg.PortableServer.Current;
import org.omg.PortableServer.POA;

/**
 * Base of the EJB 1.1 homes that deployment generates for a bean; the container
 * exports a home through its POAs and keeps the references in these fields.
 */
public abstract class AgoEJBHome implements EJBHome
{
	/** The exported reference of this home. */
	public EJBHome	m_ejbHome;
	public POA		m_homePOA;
	public POA		m_beanPOA;
	public String	m_beanPOAName;
	public Current	m_current;
	/** The RMI-IIOP tie class that serves this home. */
	public Class	m_homePOATieClass;

	public abstract AgoEJBBeanInfo getInfo();

	/** The loader of the bean's jar. */
	public abstract ClassLoader getClassLoader();

	public abstract AgiStatistics getHomeStatistics();

	/** Called once the home is exported and bound. */
	public abstract void initHomeSpecific();
}
