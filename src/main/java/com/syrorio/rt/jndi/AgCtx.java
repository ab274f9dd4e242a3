/*
 * Gives a JNDI directory context over a node of the name space metadata. init stores the node and
 * builds the attributes; lookups then walk a composite name one component at a time, each context
 * resolving its own component and handing the rest to the child context it creates. m_metaOrig
 * keeps an unexpanded copy of the node, so listings and failed lookups can re-clone it and expand
 * the templates again. Binds and unbinds go to the context that holds the last component.
 * Modifying, searching and creating subcontexts throw OperationNotSupportedException.
 */
package com.syrorio.rt.jndi;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.srv.jndi.JndiRsrc;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.naming.Binding;
import javax.naming.CompositeName;
import javax.naming.Context;
import javax.naming.Name;
import javax.naming.NameNotFoundException;
import javax.naming.NameParser;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.NotContextException;
import javax.naming.OperationNotSupportedException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.BasicAttributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.ModificationItem;
import javax.naming.directory.SearchControls;

/**
 * The base of the server's naming contexts. A context is described by a node of the name space
 * metadata: its children (Name, ClassName, Description, Value) are its bindings, kept as the
 * "SubContext" attribute (AgNameClassTuple values). A child marked IsTemplate stands for the
 * bindings that expandMetaDataTemplate makes from enumerateChildren() (users, groups, databases,
 * ...). A binding whose class is a context class is looked up as a new context of that class over
 * the child's metadata; subclasses resolve their other bindings in lookup_Ex and may bind,
 * unbind and rename (bind_Ex, unbind_Ex, rename_Ex).
 *
 * Names of users and groups may hold the composite name separator ("/"); escapeName makes such
 * a name one component of a JNDI composite name.
 */
public class AgCtx extends AgBaseCtx implements DirContext
{
    /**
     * Each child made in lookup_Ex gets its own clone of this table, so addToEnvironment reaches
     * only contexts created after the call.
     */
    protected Hashtable m_Env = new Hashtable();
    /**
     * The working copy of the metadata, with templates already expanded; it is replaced by a fresh
     * clone of m_metaOrig before each re-expansion.
     */
    protected AgMetaData m_Meta;
    /**
     * Ignores case in attribute IDs (the true flag); rebuilt by attrsFromMetaData and handed out
     * only as clones by getAttributes.
     */
    protected Attributes m_defAttrs = new BasicAttributes(true);
    /**
     * The metadata as it was before any expansion, templates included, taken on the first
     * attrsFromMetaData call only; re-expansion needs it because expanding removes the templates
     * from m_Meta.
     */
    private AgMetaData m_metaOrig;

    public AgCtx()
    {
    }

    public AgCtx(Hashtable environment)
    {
        // A null environment leaves the empty table; otherwise a shallow copy is kept, so the
        // caller's later changes to its table do not reach this context.
        if (environment != null)
            m_Env = (Hashtable)environment.clone();
    }

    /** Sets up the context over its node of the name space metadata. */
    public void init(AgMetaData meta) throws NamingException
    {
        // m_Meta must be set first, because attrsFromMetaData reads it.
        m_Meta = meta;
        attrsFromMetaData();
    }

    public String getDescription()
    {
        // Null when there is no metadata or when it has no Description.
        return m_Meta == null ? null : m_Meta.getStringValue("Description", null);
    }

    // ------------------------------------------------------------------ the hooks of subclasses

    /** The names of the bindings a template stands for; null for none. */
    protected Enumeration enumerateChildren()
    {
        // Returning null makes each template expand to no bindings at all.
        return null;
    }

    /**
     * Replaces the template under parent by one copy per name of enumerateChildren().
     * @return the number of bindings made
     */
    protected int expandMetaDataTemplate(AgMetaData parent, AgMetaData metaTemplate)
    {
        // Example: when enumerateChildren yields "admin" and "guest", the template gives way to
        // two children named so, both keeping the template's other properties, and 2 is returned;
        // with null, the template just disappears and 0 is returned.
        int n = 0;
        metaTemplate.remove();
        // IsTemplate is dropped before any clone is made, so every copy is an ordinary child and
        // is not taken for a template on the next walk over the children.
        metaTemplate.deleteProperty("IsTemplate");
        Enumeration e = enumerateChildren();
        while (e != null && e.hasMoreElements())
        {
            AgMetaData meta = (AgMetaData)metaTemplate.clone();
            meta.setProperty("Name", e.nextElement().toString());
            parent.addChild(meta);
            n++;
        }
        return n;
    }

    /** Builds the attributes (Description, SubContext) from the metadata, expanding templates. */
    protected void attrsFromMetaData()
    {
        // With no metadata the attributes stay empty, so every lookup ends in
        // NameNotFoundException and every listing is empty.
        m_defAttrs = new BasicAttributes(true);
        if (m_Meta == null)
            return;
        if (m_metaOrig == null)
            m_metaOrig = (AgMetaData)m_Meta.clone();
        // Templates are gathered first, because expanding one removes and adds children of m_Meta,
        // which would disturb a walk that is still going over them.
        Vector templates = new Vector();
        for (AgMetaData m = m_Meta.getFirstChild(); m != null; m = m.getNextMetaData())
        {
            if (m.getBooleanValue("IsTemplate", false))
                templates.addElement(m);
        }
        for (int i = 0; i < templates.size(); i++)
            expandMetaDataTemplate(m_Meta, (AgMetaData)templates.elementAt(i));

        // One tuple for each child that has a Name; a child without one is skipped. ClassName and
        // Value may be null.
        Vector tuples = new Vector();
        for (AgMetaData m = m_Meta.getFirstChild(); m != null; m = m.getNextMetaData())
        {
            String name = m.getStringValue("Name", null);
            if (name != null)
                tuples.addElement(new AgNameClassTuple(name, m.getStringValue("ClassName", null), m.getProperty("Value")));
        }
        // put replaces the SubContext attribute of an earlier build.
        m_defAttrs.put(new AgBasicAttribute("SubContext", tuples));
        if (getDescription() != null)
            m_defAttrs.put("Description", getDescription());
    }

    /** The binding of a name of this context, without reading the metadata again. */
    protected AgNameClassTuple lookup_nct(String name) throws NamingException
    {
        return lookup_nct(name, false);
    }

    /**
     * The binding of a name of this context.
     * @param bRefresh when the name is not bound, expand the metadata afresh (the children a
     *                 template stands for may have changed) and look again
     * @throws NameNotFoundException when the name is not bound
     */
    protected AgNameClassTuple lookup_nct(String name, boolean bRefresh) throws NamingException
    {
        // Example: a name added to enumerateChildren after this context was built is missing from
        // the tuples, so the first search fails; the refresh expands the templates again from the
        // snapshot and the second search finds it.
        AgNameClassTuple nct = findTuple(name);
        if (nct == null && bRefresh && m_metaOrig != null)
        {
            m_Meta = (AgMetaData)m_metaOrig.clone();
            attrsFromMetaData();
            nct = findTuple(name);
        }
        if (nct == null)
            throw new NameNotFoundException(JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND, name, null));
        return nct;
    }

    private AgNameClassTuple findTuple(String name)
    {
        // Names match ignoring case, and the first match wins when two children share a name. A
        // failing Attribute.get is treated as not bound.
        Attribute attr = m_defAttrs.get("SubContext");
        for (int i = 0; attr != null && i < attr.size(); i++)
        {
            try
            {
                AgNameClassTuple nct = (AgNameClassTuple)attr.get(i);
                if (nct.getName().equalsIgnoreCase(name))
                    return nct;
            }
            catch (NamingException x)
            {
                return null;
            }
        }
        return null;
    }

    /** Resolves one name of this context. */
    protected Object lookup_Ex(String name) throws NamingException
    {
        // Lookups always refresh, so names a template has gained since the last expansion are
        // found.
        return lookup_Ex(name, null, lookup_nct(name, true));
    }

    /**
     * Resolves a binding: a binding of a context class gives a new context of that class over the
     * binding's metadata, with this context's environment and env_Ex; another gives its value.
     */
    protected Object lookup_Ex(String name, Hashtable env_Ex, AgNameClassTuple nct) throws NamingException
    {
        String className = nct.getClassName();
        Class cls = null;
        if (className != null)
        {
            try
            {
                // Loaded with this context's class loader; a class that cannot be found leaves cls
                // null, and the binding is then resolved to its value.
                cls = Class.forName(className, true, getClass().getClassLoader());
            }
            catch (ClassNotFoundException x)
            {
                // a class of a binding's value that this context does not create
            }
        }
        if (cls != null && AgCtx.class.isAssignableFrom(cls))
        {
            AgCtx ctx;
            try
            {
                // newInstance needs a no-argument constructor; any failure here is reported as a
                // factory initialization error with the cause attached.
                ctx = (AgCtx)cls.newInstance();
            }
            catch (Exception x)
            {
                NamingException ne = new NamingException(JndiRsrc.getIC().buildMessage(JndiRsrc.FACTORY_INITIALIZATION_ERROR, (String)null, null));
                ne.setRootCause(x);
                throw ne;
            }
            // The child starts from this context's environment, and the entries of env_Ex override
            // it where keys are the same.
            ctx.m_Env = (Hashtable)m_Env.clone();
            if (env_Ex != null)
                ctx.m_Env.putAll(env_Ex);
            // childMeta matches ignoring case, as findTuple does; when no child matches, init gets
            // null and the new context has no bindings.
            ctx.init(childMeta(nct.getName()));
            return ctx;
        }
        // A non-context binding without a Value is reported as unbound, so this method never
        // returns null.
        if (nct.getValue() == null)
            throw new NameNotFoundException(JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NAME_NOT_FOUND, name, null));
        return nct.getValue();
    }

    private AgMetaData childMeta(String name)
    {
        // No metadata means no child is found.
        for (AgMetaData m = (m_Meta == null) ? null : m_Meta.getFirstChild(); m != null; m = m.getNextMetaData())
        {
            if (name.equalsIgnoreCase(m.getStringValue("Name", "")))
                return m;
        }
        return null;
    }

    /** The bindings of this context; null lists the SubContext attribute. */
    protected NamingEnumeration list_Ex() throws NamingException
    {
        return null;
    }

    /** The bindings of this context with their objects; null resolves each listed name. */
    protected NamingEnumeration listBindings_Ex() throws NamingException
    {
        return null;
    }

    protected void bind_Ex(String name, Object obj) throws NamingException
    {
        // Contexts are read-only unless a subclass overrides this; the same holds for unbind_Ex
        // and rename_Ex.
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.UPDATE_NOT_SUPPORTED));
    }

    protected void unbind_Ex(String name) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.UPDATE_NOT_SUPPORTED));
    }

    protected void rename_Ex(String oldName, String newName) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.UPDATE_NOT_SUPPORTED));
    }

    /** Reports a failure of the name space as a naming failure. */
    protected void handleAgoNameSpaceException(AgoNameSpaceException nse) throws NamingException
    {
        // The name space failure is kept as the root cause.
        NamingException ne = new NamingException(nse.getMessage());
        ne.setRootCause(nse);
        throw ne;
    }

    /** Closes a context, ignoring failures; null is allowed. */
    protected static void closeContext(Context ctx)
    {
        // Passing null does nothing, and close failures are swallowed.
        try
        {
            if (ctx != null)
                ctx.close();
        }
        catch (NamingException x)
        {
            // nothing held is lost
        }
    }

    // ------------------------------------------------------------------ name resolution

    /** The object bound to name, a component at a time. */
    private Object resolve(Name name) throws NamingException
    {
        // An empty name names this context itself.
        if (name.isEmpty())
            return this;
        // Example: for "a/b/c", this context resolves "a", then the context it gets resolves "b/c"
        // by its own lookup, and so on down; each step refreshes its expansion when a name is
        // missing.
        Object obj = lookup_Ex(name.get(0));
        if (name.size() == 1)
            return obj;
        // Every component but the last must resolve to a Context.
        if (!(obj instanceof Context))
            throw new NotContextException(JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NOT_A_CONTEXT, name.get(0), null));
        return ((Context)obj).lookup(name.getSuffix(1));
    }

    private Context parentOf(Name name) throws NamingException
    {
        // Callers reject empty names first; an empty name would otherwise fail at getPrefix.
        if (name.size() == 1)
            return this;
        Object obj = lookup(name.getPrefix(name.size() - 1));
        if (!(obj instanceof Context))
            throw new NotContextException(JndiRsrc.getIC().buildMessage(JndiRsrc.LOOKUP_NOT_A_CONTEXT, name.getPrefix(name.size() - 1).toString(), null));
        return (Context)obj;
    }

    private DirContext dirContext(Name name) throws NamingException
    {
        Object obj = lookup(name);
        if (!(obj instanceof DirContext))
            throw new NotContextException(JndiRsrc.getIC().buildMessage(JndiRsrc.GET_ATTRIBUTES_NOT_A_CONTEXT, name.toString(), null));
        return (DirContext)obj;
    }

    // ------------------------------------------------------------------ Context

    public Object lookup(Name name) throws NamingException
    {
        trace("lookup", name);
        return resolve(name);
    }

    public Object lookup(String name) throws NamingException
    {
        // The string is parsed as a composite name, so an unescaped "/" splits components; names
        // holding "/" must go through escapeName.
        return lookup(new CompositeName(name));
    }

    public void bind(Name name, Object obj) throws NamingException
    {
        trace("bind", name);
        if (name.isEmpty())
            throw new NamingException(JndiRsrc.getIC().getString(JndiRsrc.BIND_EMPTY_NAME));
        // Example: binding "a/b/c" looks up "a/b" and asks that context to bind "c"; a
        // one-component name is bound here by bind_Ex.
        Context parent = parentOf(name);
        if (parent == this)
            bind_Ex(name.get(0), obj);
        else
            parent.bind(name.getSuffix(name.size() - 1), obj);
    }

    public void bind(String name, Object obj) throws NamingException
    {
        bind(new CompositeName(name), obj);
    }

    public void rebind(Name name, Object obj) throws NamingException
    {
        // Rebinding is unsupported for every name.
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public void rebind(String name, Object obj) throws NamingException
    {
        rebind(new CompositeName(name), obj);
    }

    public void unbind(Name name) throws NamingException
    {
        trace("unbind", name);
        if (name.isEmpty())
            throw new NamingException(JndiRsrc.getIC().getString(JndiRsrc.UNBIND_EMPTY_NAME));
        // Routed the same way as bind.
        Context parent = parentOf(name);
        if (parent == this)
            unbind_Ex(name.get(0));
        else
            parent.unbind(name.getSuffix(name.size() - 1));
    }

    public void unbind(String name) throws NamingException
    {
        unbind(new CompositeName(name));
    }

    public void rename(Name oldName, Name newName) throws NamingException
    {
        // Only renames within this context are supported, both names being one component.
        if (oldName.size() != 1 || newName.size() != 1)
            throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
        rename_Ex(oldName.get(0), newName.get(0));
    }

    public void rename(String oldName, String newName) throws NamingException
    {
        rename(new CompositeName(oldName), new CompositeName(newName));
    }

    public NamingEnumeration list(Name name) throws NamingException
    {
        // A non-empty name is listed by the context it names.
        if (!name.isEmpty())
            return contextOf(name).list("");
        // A subclass listing, when it gives one, takes priority over the metadata tuples.
        NamingEnumeration e = list_Ex();
        if (e != null)
            return e;
        Vector v = new Vector();
        for (Enumeration tuples = tuples(); tuples.hasMoreElements();)
            v.addElement(tuples.nextElement());
        return new AgNamingEnumeration(v);
    }

    public NamingEnumeration list(String name) throws NamingException
    {
        return list(new CompositeName(name));
    }

    public NamingEnumeration listBindings(Name name) throws NamingException
    {
        if (!name.isEmpty())
            return contextOf(name).listBindings("");
        NamingEnumeration e = listBindings_Ex();
        if (e != null)
            return e;
        Vector v = new Vector();
        // Each name is resolved with lookup_Ex, so child contexts are created here, and one name
        // that fails to resolve fails the whole listing.
        for (Enumeration tuples = tuples(); tuples.hasMoreElements();)
        {
            String n = ((AgNameClassTuple)tuples.nextElement()).getName();
            v.addElement(new Binding(n, lookup_Ex(n)));
        }
        return new AgNamingEnumeration(v);
    }

    public NamingEnumeration listBindings(String name) throws NamingException
    {
        return listBindings(new CompositeName(name));
    }

    private Context contextOf(Name name) throws NamingException
    {
        Object obj = lookup(name);
        if (!(obj instanceof Context))
            throw new NotContextException(JndiRsrc.getIC().buildMessage(JndiRsrc.LIST_NOT_A_CONTEXT, name.toString(), null));
        return (Context)obj;
    }

    /** The bindings listed, the metadata expanded afresh. */
    private Enumeration tuples() throws NamingException
    {
        // Listings always expand the snapshot afresh, so they show the bindings enumerateChildren
        // gives now; without a snapshot the current attributes are used.
        if (m_metaOrig != null)
        {
            m_Meta = (AgMetaData)m_metaOrig.clone();
            attrsFromMetaData();
        }
        Vector v = new Vector();
        Attribute attr = m_defAttrs.get("SubContext");
        // The tuples are copied out, so a later re-expansion that replaces m_defAttrs leaves a
        // listing in progress unchanged.
        for (int i = 0; attr != null && i < attr.size(); i++)
            v.addElement(attr.get(i));
        return v.elements();
    }

    public void destroySubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public void destroySubcontext(String name) throws NamingException
    {
        destroySubcontext(new CompositeName(name));
    }

    public Context createSubcontext(Name name) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public Context createSubcontext(String name) throws NamingException
    {
        return createSubcontext(new CompositeName(name));
    }

    public Object lookupLink(Name name) throws NamingException
    {
        // Links are not distinguished: this is a plain lookup.
        return lookup(name);
    }

    public Object lookupLink(String name) throws NamingException
    {
        return lookup(name);
    }

    public NameParser getNameParser(Name name) throws NamingException
    {
        // The same parser is returned whatever name is given.
        return new AgNameParser();
    }

    public NameParser getNameParser(String name) throws NamingException
    {
        return new AgNameParser();
    }

    public Name composeName(Name name, Name prefix) throws NamingException
    {
        // The prefix is cloned because addAll changes the name it is called on. Example: prefix
        // "a" and name "b/c" give "a/b/c".
        return ((Name)prefix.clone()).addAll(name);
    }

    public String composeName(String name, String prefix) throws NamingException
    {
        return composeName(new CompositeName(name), new CompositeName(prefix)).toString();
    }

    public Object addToEnvironment(String propName, Object propVal) throws NamingException
    {
        // Returns the previous value; only contexts created afterwards see the change.
        return m_Env.put(propName, propVal);
    }

    public Object removeFromEnvironment(String propName) throws NamingException
    {
        return m_Env.remove(propName);
    }

    public Hashtable getEnvironment() throws NamingException
    {
        // A copy, so changes the caller makes do not reach this context.
        return (Hashtable)m_Env.clone();
    }

    public void close() throws NamingException
    {
    }

    public String getNameInNamespace() throws NamingException
    {
        StringBuffer buf = new StringBuffer();
        // Walks up the metadata parents and stops before the root, so the root context gives "".
        // Example: root, then a child "Users", then its child "x/y" gives "Users/x\/y", the escape
        // keeping "x/y" one component.
        for (AgMetaData m = m_Meta; m != null && m.getParent() != null; m = m.getParent())
            buf.insert(0, "/" + escapeName(m.getStringValue("Name", "")));
        // Drops the leading "/" that the first insert added.
        return buf.length() == 0 ? "" : buf.substring(1);
    }

    // ------------------------------------------------------------------ DirContext

    public Attributes getAttributes(Name name) throws NamingException
    {
        // An empty name gives a copy of this context's own attributes; any other name asks the
        // context it names.
        if (name.isEmpty())
            return (Attributes)m_defAttrs.clone();
        return dirContext(name).getAttributes("");
    }

    public Attributes getAttributes(String name) throws NamingException
    {
        return getAttributes(new CompositeName(name));
    }

    public Attributes getAttributes(Name name, String[] attrIds) throws NamingException
    {
        Attributes all = getAttributes(name);
        // Null IDs mean all attributes; an ID with no attribute is left out of the result, not
        // reported.
        if (attrIds == null)
            return all;
        Attributes some = new BasicAttributes(true);
        for (int i = 0; i < attrIds.length; i++)
        {
            if (all.get(attrIds[i]) != null)
                some.put(all.get(attrIds[i]));
        }
        return some;
    }

    public Attributes getAttributes(String name, String[] attrIds) throws NamingException
    {
        return getAttributes(new CompositeName(name), attrIds);
    }

    public void modifyAttributes(Name name, int modOp, Attributes attrs) throws NamingException
    {
        // Attributes are never modified; both forms of modifyAttributes throw.
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.UPDATE_NOT_SUPPORTED));
    }

    public void modifyAttributes(String name, int modOp, Attributes attrs) throws NamingException
    {
        modifyAttributes(new CompositeName(name), modOp, attrs);
    }

    public void modifyAttributes(Name name, ModificationItem[] mods) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.UPDATE_NOT_SUPPORTED));
    }

    public void modifyAttributes(String name, ModificationItem[] mods) throws NamingException
    {
        modifyAttributes(new CompositeName(name), mods);
    }

    public void bind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        // The given attributes are ignored; only the object is bound.
        bind(name, obj);
    }

    public void bind(String name, Object obj, Attributes attrs) throws NamingException
    {
        bind(name, obj);
    }

    public void rebind(Name name, Object obj, Attributes attrs) throws NamingException
    {
        rebind(name, obj);
    }

    public void rebind(String name, Object obj, Attributes attrs) throws NamingException
    {
        rebind(name, obj);
    }

    public DirContext createSubcontext(Name name, Attributes attrs) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public DirContext createSubcontext(String name, Attributes attrs) throws NamingException
    {
        return createSubcontext(new CompositeName(name), attrs);
    }

    public DirContext getSchema(Name name) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public DirContext getSchema(String name) throws NamingException
    {
        return getSchema(new CompositeName(name));
    }

    public DirContext getSchemaClassDefinition(Name name) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public DirContext getSchemaClassDefinition(String name) throws NamingException
    {
        return getSchemaClassDefinition(new CompositeName(name));
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException
    {
        // Every search form ends up here or in another method that throws, so no search is
        // supported.
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes, String[] attributesToReturn) throws NamingException
    {
        return search(new CompositeName(name), matchingAttributes, attributesToReturn);
    }

    public NamingEnumeration search(Name name, Attributes matchingAttributes) throws NamingException
    {
        return search(name, matchingAttributes, null);
    }

    public NamingEnumeration search(String name, Attributes matchingAttributes) throws NamingException
    {
        return search(new CompositeName(name), matchingAttributes, null);
    }

    public NamingEnumeration search(Name name, String filter, SearchControls cons) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public NamingEnumeration search(String name, String filter, SearchControls cons) throws NamingException
    {
        return search(new CompositeName(name), filter, cons);
    }

    public NamingEnumeration search(Name name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException
    {
        throw new OperationNotSupportedException(JndiRsrc.getIC().getString(JndiRsrc.OPERATION_NOT_SUPPORTED));
    }

    public NamingEnumeration search(String name, String filterExpr, Object[] filterArgs, SearchControls cons) throws NamingException
    {
        return search(new CompositeName(name), filterExpr, filterArgs, cons);
    }

    /** A listing over a vector. */
    static class AgNamingEnumeration implements NamingEnumeration
    {
        /**
         * Wraps a Vector's enumeration: hasMore and next never throw NamingException, and reading
         * past the end throws NoSuchElementException.
         */
        private final Enumeration m_enum;

        AgNamingEnumeration(Vector v)
        {
            m_enum = v.elements();
        }

        public boolean hasMore()
        {
            return m_enum.hasMoreElements();
        }

        public boolean hasMoreElements()
        {
            return m_enum.hasMoreElements();
        }

        public Object next()
        {
            return m_enum.nextElement();
        }

        public Object nextElement()
        {
            return m_enum.nextElement();
        }

        public void close()
        {
        }
    }

    /**
     * The characters escapeName escapes: slash, backslash, double quote and single quote.
     */
    private static final String COMPOSITE_META = "/\\\"'";

    /** Escapes the composite name separator, the escape character and quotes with a backslash. */
    public static String escapeName(String name)
    {
        return escape(name, COMPOSITE_META);
    }

    /**
     * Escapes only the composite name separator: an LDAP distinguished name keeps its own
     * backslash escapes for the directory.
     */
    public static String escapeNameLDAP(String name)
    {
        // Example: "cn=a\,b/c" becomes "cn=a\,b\/c", its own backslash left as it was.
        return escape(name, "/");
    }

    /** Undoes escapeName: a backslash takes the next character as it is. */
    public static String unescapeName(String name)
    {
        // Null, and strings without a backslash, come back unchanged.
        if (name == null || name.indexOf('\\') < 0)
            return name;
        StringBuffer buf = new StringBuffer(name.length());
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Example: "x\/y" gives "x/y"; a backslash at the very end has nothing after it and is
            // kept.
            if (c == '\\' && i + 1 < name.length())
                c = name.charAt(++i);
            buf.append(c);
        }
        return buf.toString();
    }

    private static String escape(String name, String meta)
    {
        // Null stays null.
        if (name == null)
            return null;
        StringBuffer buf = new StringBuffer(name.length() + 4);
        for (int i = 0; i < name.length(); i++)
        {
            char c = name.charAt(i);
            // Example: escapeName("a/b") gives "a\/b", and unescapeName turns it back into "a/b".
            if (meta.indexOf(c) >= 0)
                buf.append('\\');
            buf.append(c);
        }
        return buf.toString();
    }
}
