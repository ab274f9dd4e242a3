package com.syrorio.srv.ejb;

import com.syrorio.srv.api.AgiDatabase;

import javax.ejb.EJBContext;

/**
 * Base of the contexts the EJB container gives its beans: beside the standard
 * EJBContext, a bean reaches the database of the container it runs in.
 */
public abstract class AgoEJBContext implements EJBContext
{
	private AgiDatabase m_database;

	protected AgoEJBContext(AgiDatabase database)
	{
		m_database = database;
	}

	public AgiDatabase getDatabase()
	{
		return m_database;
	}
}
