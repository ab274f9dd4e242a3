package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.ambry.AgWebbaseMgr;
import com.syrorio.srv.ambry.AmbryWebbase;

import java.util.Enumeration;
import java.util.Hashtable;

/**
 * DBListCtx - Context for all database contexts.
 */

public class DBListCtx extends AgCtx
{

	/**
	 * Shared by all instances because it is static. enumerateChildren sets it on every call, and
	 * expandMetaDataTemplate reads it to pick out the webmaster database.
	 */
	static String m_sWebMaster = null;

	/**
	 * DBListCtx - instantiate a DBListCtx with default
	 * environment.
	 */
	public DBListCtx() {
	}

	/**
	* DBListCtx - Context with the specified environment.
	* @param environment contains the environment to use
	*/
	public DBListCtx(Hashtable environment) {
		if (environment != null)
			m_Env = (Hashtable) environment.clone();
	}

	/**
	 * expandMetaDataTemplate - Used to expand meta data template used
	 * to create a list of child contexts.
	 * <P>
	 */

	protected int expandMetaDataTemplate(AgMetaData parent, AgMetaData metaTemplate) {

		int nNumChildren = 0;

		// Every clone made below copies the template's state, so the template is detached and
		// loses its IsTemplate property before any cloning.
		metaTemplate.remove();
		metaTemplate.deleteProperty("IsTemplate");

		// This must run before the loop, since it refreshes m_sWebMaster, which the name
		// comparison reads.
		Enumeration eChildren = enumerateChildren();

		if (eChildren != null) {
			while (eChildren.hasMoreElements()) {
				AgMetaData meta = (AgMetaData) metaTemplate.clone();

				AmbryWebbase db = (AmbryWebbase) eChildren.nextElement();
				String dbName = db.getDBName();
				meta.setProperty("Name", dbName);
				// The match ignores case, so a database named "Master" matches a webmaster name of
				// "MASTER".
				if (dbName.equalsIgnoreCase(m_sWebMaster)) {
					meta.setProperty("Description", "SilverMaster Database Context");
				} else {
					meta.setProperty("Description", "User Database Context");
				}

				// Each database gets its own clone, so the returned count equals the number of
				// children added to parent.
				parent.addChild(meta);

				nNumChildren++;
			}
		}

		return nNumChildren;
	}

	/**
	 * enumerateChildren - Returns an enumeration of the current level of contexts available.
	 * <P>  We want to list all the contexts that are in use i.e. the webmaster root context
	 * and all of the database module contexts.
	 * @return an Enumeration of contexts.
	 */

	protected Enumeration enumerateChildren() {

		AmbryWebbase webmaster = AgWebbaseMgr.getWebbaseMgr().getWebmaster();
		m_sWebMaster = webmaster.getDBName();

		return AgWebbaseMgr.getWebbaseMgr().getDatabases();
	}


}
