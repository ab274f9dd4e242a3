package com.syrorio.srv.ejb;

import com.syrorio.srv.api.AgiDatabase;

import javax.ejb.EJBContext;

/**
 * The context the EJB container gives its beans: besides the EJBContext, the database the
 * container belongs to (the business objects' data classes read it).
 */
public abstract class AgoEJBContext implements EJBContext
{
    private final AgiDatabase m_database;

    protected AgoEJBContext(AgiDatabase database)
    {
        m_database = database;
    }

    public AgiDatabase getDatabase()
    {
        return m_database;
    }
}
