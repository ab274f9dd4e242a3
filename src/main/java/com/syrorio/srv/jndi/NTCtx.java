package com.syrorio.srv.jndi;

import com.syrorio.rt.jndi.AgCtx;
import com.syrorio.rt.jndi.AgNameClassTuple;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.security.NTSystem;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * This is the root of the NT domains.  A list of NT domains is maintained as
 * children at the current context.
 */
public class NTCtx extends AgCtx
{
    /**
     * domain names
     */
    static String m_sPriDomain = null;
    /**
     * These fields are static and are set by each enumerateChildren call, so all instances share
     * the names from the most recent enumeration.
     */
    static String m_sLocalDomain = null;

    /**
     * Implement lookup method at NT root.
     *
     * @param   name    the name of the child to lookup; represents the desired NT domain
     *
     * @returns   The object bound to name.
     *
     * @throws    NamingException   the name could not be resolved
     */
    protected Object lookup_Ex(String name)
        throws NamingException
    {
        // name should be the name of the NT domain
        AgNameClassTuple nct = lookup_nct(name,true);
        // check if it exists and get the fully-qualified name to use
        String sDomain = nct.getName();

        // create an environment describing the NT domain
        Hashtable env_Ex = new Hashtable();

        env_Ex.put("NT Authority", sDomain);

        // Until enumerateChildren has run, both names are null, equalsIgnoreCase returns false,
        // and every domain is classed as trusted.
        if (sDomain.equalsIgnoreCase(m_sPriDomain))
            env_Ex.put("NT Domain Type", "NT Primary Domain");
        else if (sDomain.equalsIgnoreCase(m_sLocalDomain))
            env_Ex.put("NT Domain Type", "NT Local Domain");
        else
            env_Ex.put("NT Domain Type", "NT Trusted Domain");

        return lookup_Ex(sDomain, env_Ex, nct);
    }

    protected int expandMetaDataTemplate(AgMetaData parent, AgMetaData metaTemplate)
    {
        int numChildren = 0;

        // Detach the template and clear its template flag.
        metaTemplate.remove();
        // The template is detached and unflagged before cloning, so no clone is itself treated as
        // a template.
        metaTemplate.deleteProperty("IsTemplate");

        // Create a new child for each name found in the list.
        Enumeration eChildren = enumerateChildren();
        if ( (eChildren != null) )
        {
            // Create a new child for the current object.
            while (eChildren.hasMoreElements())
            {
                AgMetaData meta = (AgMetaData)metaTemplate.clone();

                String sName = (String)eChildren.nextElement();

                meta.setProperty("Name", sName);

                // The primary domain is checked first, so a name that equals both the primary and
                // the local domain is described as primary.
                if (sName.equalsIgnoreCase(m_sPriDomain))
                    meta.setProperty("Description", "NT Primary Domain");
                else if (sName.equalsIgnoreCase(m_sLocalDomain))
                    meta.setProperty("Description", "NT Local Domain");
                else
                    meta.setProperty("Description", "NT Trusted Domain");

                parent.addChild(meta);
                numChildren++;
            }
        }
        // The count is the number of children added; it is 0 when there are no domains.
        return numChildren;
    }

    protected Enumeration enumerateChildren() {

        NTSystem ntSys = new NTSystem();
        Vector vChildren = new Vector();

        // The domains are listed in a fixed order: primary, then local, then trusted. A null name
        // is skipped but still stored in the static field.
        m_sPriDomain = ntSys.getNTDomain();
        if (m_sPriDomain != null)
        {
            vChildren.addElement(m_sPriDomain);
        }

        m_sLocalDomain = ntSys.getNTLocalDomain();
        if (m_sLocalDomain != null)
        {
            vChildren.addElement(m_sLocalDomain);
        }

        String[] sDomain = ntSys.getNTTrustedDomains();

        if (sDomain != null)
        {
            for (int i = 0; i < sDomain.length; i++)
            {
                vChildren.addElement(sDomain[i]);
            }
        }

        // return the enumeration of domains
        return vChildren.elements();
    }
}
