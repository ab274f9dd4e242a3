package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;

import javax.naming.NamingException;

/**
 * DatabaseCtx - a JNDI context for every database.
 * <P> Each database has a context that can be used to get at the
 * AgWebbase connection set for a particular module.
 */
public class DatabaseCtx extends AgCtx {

	/**
	 * lookup_Ex -- Resolve the given name in the current context.
	 * <P> For the DatabaseCtx we only handle one binding ourselves -
	 * "DataSource"; all other names are passed to the superclass.
	 * @param name
	 * @return a Java Object
	 * @exception Naming Exception
	 */
	protected Object lookup_Ex(String name) throws NamingException {

		// Only "DataSource" is resolved here. The database name comes from the environment's
		// "Webbase Name" when there is no meta data, otherwise from the meta data's Name property.
		if (name.equals("DataSource")) {
			String dbName;
			if (m_Meta == null) {
				dbName = (String) m_Env.get("Webbase Name");
			} else {
				dbName = m_Meta.getStringValue("Name");
			}
			AmbryWebbase db = AgWebbaseMgr.getWebbaseMgr().getWebbase(dbName);
			// An unknown database name returns null instead of throwing a NamingException.
			return (db == null) ? null : db.getConnectionSet();
		} else {
			return super.lookup_Ex(name);
		}
	}

	/**
	 * expandMetaDataTemplate - Used to expand meta data template used
	 * to create a list of child contexts.
	 * <P> Each Database Ctx has one binding with the name 'DataSource'
	 * @param  parent
	 * @param  metaTemplate
	 */
	protected int expandMetaDataTemplate(AgMetaData parent, AgMetaData metaTemplate) {
		// Every database context reports exactly one child, the DataSource binding.
		metaTemplate.setProperty("Name","DataSource");
		return 1;
	}
}
