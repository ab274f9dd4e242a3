package com.syrorio.rt.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Hashtable;

/**
 * A node of a metadata tree. A node has a type (for example "TABLE", "COLUMN", "DRIVER"; null when
 * none was given), an ordered list of named values and an ordered list of children. "Property" and
 * "value" are two names for the same thing: setProperty and setValue store into one list, and
 * getValueCount/getName(int)/getValue(int) walk it in the order the names were first set. Names
 * compare exactly (case counts); setting a name to null removes it.
 * <p>
 * A node's name is its "Name" value. For database objects "Name" holds the normalized identifier
 * and "_DbName", when set, the identifier as the database knows it; getUnnormalizedNameProperty
 * returns "_DbName" and falls back to "Name".
 * <p>
 * Children are linked as siblings: getFirstChild, then getNextMetaData until null. A node that
 * was read or built without a parent may still have next siblings (a stream holds a list of
 * top-level nodes).
 */
public class AgMetaData implements Cloneable, Serializable
{
    private static final long serialVersionUID = 1L;

    /** State value that makes mergeMeta replace the matching node instead of merging into it. */
    public static final int g_Replace = 4;

    private String m_type;
    private ArrayList<String> m_names = new ArrayList<String>();
    private ArrayList<Object> m_values = new ArrayList<Object>();

    private transient AgMetaData m_parent;
    private transient AgMetaData m_firstChild;
    private transient AgMetaData m_lastChild;
    private transient AgMetaData m_next;
    private transient AgMetaData m_prev;

    public AgMetaData()
    {
    }

    public AgMetaData(String type)
    {
        m_type = type;
    }

    // ------------------------------------------------------------------ type and name

    public String getType()
    {
        return m_type;
    }

    public void setType(String type)
    {
        m_type = type;
    }

    /** The "Name" value, normalized for database objects. */
    public String getNameProperty()
    {
        return getStringValue("Name", null);
    }

    /** The "_DbName" value when there is one, else the "Name" value. */
    public String getUnnormalizedNameProperty()
    {
        String dbName = getStringValue("_DbName", null);
        return (null != dbName) ? dbName : getNameProperty();
    }

    // ------------------------------------------------------------------ values

    public int getValueCount()
    {
        return m_names.size();
    }

    public String getName(int index)
    {
        return m_names.get(index);
    }

    public Object getValue(int index)
    {
        return m_values.get(index);
    }

    /** The position of the named value, -1 when the node has none. */
    public int getIndex(String name)
    {
        return m_names.indexOf(name);
    }

    /** Sets the value, keeping its place when the name is already there; null removes it. */
    public void setProperty(String name, Object value)
    {
        if (null == value) {
            deleteProperty(name);
            return;
        }
        int i = getIndex(name);
        if (-1 == i) {
            m_names.add(name);
            m_values.add(value);
        } else {
            m_values.set(i, value);
        }
    }

    public void setValue(String name, Object value)
    {
        setProperty(name, value);
    }

    public void setValue(String name, int value)
    {
        setProperty(name, Integer.valueOf(value));
    }

    public void setValue(String name, boolean value)
    {
        setProperty(name, Boolean.valueOf(value));
    }

    public void deleteProperty(String name)
    {
        int i = getIndex(name);
        if (-1 != i) {
            m_names.remove(i);
            m_values.remove(i);
        }
    }

    /** The values as settings, each as its text. */
    public java.util.Properties getProperties()
    {
        java.util.Properties props = new java.util.Properties();
        for (int i = 0; i < getValueCount(); i++)
            if (null != getValue(i))
                props.setProperty(getName(i), String.valueOf(getValue(i)));
        return props;
    }

    public Object getProperty(String name)
    {
        int i = getIndex(name);
        return (-1 == i) ? null : m_values.get(i);
    }

    public Object getObjectValue(String name)
    {
        return getProperty(name);
    }

    public String getStringValue(String name)
    {
        return getStringValue(name, null);
    }

    /** A String value as it is; a number, boolean or character as its text; else the default. */
    public String getStringValue(String name, String defValue)
    {
        Object v = getProperty(name);
        if (v instanceof String) {
            return (String) v;
        }
        if (v instanceof Number || v instanceof Boolean || v instanceof Character) {
            return v.toString();
        }
        return defValue;
    }

    /** A number as an int, or a String that reads as one; else the default. */
    public int getIntValue(String name, int defValue)
    {
        Object v = getProperty(name);
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue() ? 1 : 0;
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) {
                return 1;
            }
            if (s.equalsIgnoreCase("false")) {
                return 0;
            }
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException x) {
            }
        }
        return defValue;
    }

    /** A Boolean, a number (not 0 is true), or the String "true"/"false" in any case or a number; else the default. */
    public boolean getBooleanValue(String name, boolean defValue)
    {
        Object v = getProperty(name);
        if (v instanceof Boolean) {
            return ((Boolean) v).booleanValue();
        }
        if (v instanceof Number) {
            return 0 != ((Number) v).intValue();
        }
        if (v instanceof String) {
            String s = ((String) v).trim();
            if (s.equalsIgnoreCase("true")) {
                return true;
            }
            if (s.equalsIgnoreCase("false")) {
                return false;
            }
            try {
                return 0 != Integer.parseInt(s);
            } catch (NumberFormatException x) {
            }
        }
        return defValue;
    }

    /** A String[] value; a single String comes back as an array of one. */
    public String[] getStringArrayValue(String name)
    {
        Object v = getProperty(name);
        if (v instanceof String[]) {
            return (String[]) v;
        }
        if (v instanceof String) {
            return new String[] { (String) v };
        }
        return null;
    }

    public int[] getIntArrayValue(String name)
    {
        Object v = getProperty(name);
        return (v instanceof int[]) ? (int[]) v : null;
    }

    // ------------------------------------------------------------------ tree

    public AgMetaData getParent()
    {
        return m_parent;
    }

    public AgMetaData getFirstChild()
    {
        return m_firstChild;
    }

    public AgMetaData getNextMetaData()
    {
        return m_next;
    }

    public int getChildEntryCount()
    {
        int count = 0;
        for (AgMetaData m = m_firstChild; null != m; m = m.m_next) {
            count++;
        }
        return count;
    }

    /** Adds the node as the last child; a node still in another tree is taken out of it first. */
    public void appendTail(AgMetaData child)
    {
        child.remove();
        child.m_parent = this;
        child.m_prev = m_lastChild;
        if (null == m_lastChild) {
            m_firstChild = child;
        } else {
            m_lastChild.m_next = child;
        }
        m_lastChild = child;
    }

    /** Adds the node as the first child. */
    public void appendHead(AgMetaData child)
    {
        child.remove();
        child.m_parent = this;
        child.m_next = m_firstChild;
        if (null == m_firstChild) {
            m_lastChild = child;
        } else {
            m_firstChild.m_prev = child;
        }
        m_firstChild = child;
    }

    public void addChild(AgMetaData child)
    {
        appendTail(child);
    }

    /** Adds a new node without a type as the last child and returns it. */
    public AgMetaData addChild()
    {
        AgMetaData child = new AgMetaData();
        appendTail(child);
        return child;
    }

    /** Takes this node (with its children) out of its parent's or its siblings' list. */
    public void remove()
    {
        if (null != m_parent) {
            if (m_parent.m_firstChild == this) {
                m_parent.m_firstChild = m_next;
            }
            if (m_parent.m_lastChild == this) {
                m_parent.m_lastChild = m_prev;
            }
        }
        if (null != m_prev) {
            m_prev.m_next = m_next;
        }
        if (null != m_next) {
            m_next.m_prev = m_prev;
        }
        m_parent = null;
        m_prev = null;
        m_next = null;
    }

    public void removeMeta()
    {
        remove();
    }

    /** Releases the children as a list of siblings without a parent and returns the first. */
    AgMetaData detachChildren()
    {
        AgMetaData first = m_firstChild;
        for (AgMetaData m = first; null != m; m = m.m_next) {
            m.m_parent = null;
        }
        m_firstChild = m_lastChild = null;
        return first;
    }

    /**
     * Sorts the children by the text of the named value, ignoring case; children without it
     * come first.
     */
    public void sortChildren(final String name)
    {
        AgMetaData[] children = new AgMetaData[getChildEntryCount()];
        int i = 0;
        for (AgMetaData m = m_firstChild; null != m; m = m.m_next) {
            children[i++] = m;
        }
        Arrays.sort(children, new Comparator<AgMetaData>() {
            public int compare(AgMetaData a, AgMetaData b)
            {
                String sa = a.getStringValue(name, "");
                String sb = b.getStringValue(name, "");
                return sa.compareToIgnoreCase(sb);
            }
        });
        for (i = 0; i < children.length; i++) {
            appendTail(children[i]);
        }
    }

    // ------------------------------------------------------------------ search

    public AgMetaData findChild(String type, String name, Object value)
    {
        return findChild(type, name, value, false, false);
    }

    /** As findChild(type, name, value), searching all descendants depth first when deep is set. */
    public AgMetaData findChild(String type, String name, Object value, boolean deep)
    {
        return findChild(type, name, value, deep, false);
    }

    /** As findChild, with the type and a String value compared ignoring case. */
    public AgMetaData findChildIgnoreCase(String type, String name, String value)
    {
        return findChild(type, name, value, false, true);
    }

    /**
     * The first child that matches: type null matches any type; name null matches any node; with
     * a name and value null the child must have the named value; else the value must be equal.
     */
    private AgMetaData findChild(String type, String name, Object value, boolean deep,
                                 boolean ignoreCase)
    {
        for (AgMetaData m = m_firstChild; null != m; m = m.m_next) {
            if (m.matches(type, name, value, ignoreCase)) {
                return m;
            }
            if (deep) {
                AgMetaData found = m.findChild(type, name, value, true, ignoreCase);
                if (null != found) {
                    return found;
                }
            }
        }
        return null;
    }

    private boolean matches(String type, String name, Object value, boolean ignoreCase)
    {
        if (null != type) {
            if (null == m_type) {
                return false;
            }
            if (ignoreCase ? !type.equalsIgnoreCase(m_type) : !type.equals(m_type)) {
                return false;
            }
        }
        if (null == name) {
            return true;
        }
        Object v = getProperty(name);
        if (null == v) {
            return false;
        }
        if (null == value) {
            return true;
        }
        if (ignoreCase && value instanceof String && v instanceof String) {
            return ((String) value).equalsIgnoreCase((String) v);
        }
        return value.equals(v);
    }

    // ------------------------------------------------------------------ copy and merge

    /** A deep copy of this node and its children, without parent and siblings. */
    public Object clone()
    {
        return clone(null);
    }

    /**
     * A deep copy in which the filter, when there is one, drops the children (and their subtrees)
     * that okToEmitNode refuses and the values that okToEmitProperty refuses.
     */
    public AgMetaData clone(AgiMetaStreamFilter filter)
    {
        AgMetaData copy = new AgMetaData(m_type);
        for (int i = 0; i < m_names.size(); i++) {
            String name = m_names.get(i);
            if (null == filter || filter.okToEmitProperty(this, name)) {
                copy.m_names.add(name);
                copy.m_values.add(copyValue(m_values.get(i)));
            }
        }
        for (AgMetaData m = m_firstChild; null != m; m = m.m_next) {
            if (null == filter || filter.okToEmitNode(m)) {
                copy.appendTail(m.clone(filter));
            }
        }
        return copy;
    }

    private static Object copyValue(Object v)
    {
        if (v instanceof AgMetaData) {
            return ((AgMetaData) v).clone();
        }
        if (v instanceof String[]) {
            return ((String[]) v).clone();
        }
        if (v instanceof int[]) {
            return ((int[]) v).clone();
        }
        if (v instanceof byte[]) {
            return ((byte[]) v).clone();
        }
        if (v instanceof Object[]) {
            return ((Object[]) v).clone();
        }
        if (v instanceof Hashtable) {
            return ((Hashtable) v).clone();
        }
        return v;
    }

    /**
     * Merges source into target and returns target. Source values replace target values of the
     * same name. Each source child is matched to the target child of the same type and Name:
     * without a match a copy is appended; with State g_Replace a copy replaces the match;
     * otherwise the two are merged the same way.
     */
    public static AgMetaData mergeMeta(AgMetaData source, AgMetaData target)
    {
        if (null == target) {
            return (null == source) ? null : (AgMetaData) source.clone();
        }
        if (null == source) {
            return target;
        }
        for (int i = 0; i < source.m_names.size(); i++) {
            target.setProperty(source.m_names.get(i), copyValue(source.m_values.get(i)));
        }
        for (AgMetaData s = source.m_firstChild; null != s; s = s.m_next) {
            AgMetaData t = null;
            for (AgMetaData m = target.m_firstChild; null != m && null == t; m = m.m_next) {
                if (eq(s.m_type, m.m_type) && eq(s.getNameProperty(), m.getNameProperty())) {
                    t = m;
                }
            }
            if (null == t) {
                target.appendTail((AgMetaData) s.clone());
            } else if (g_Replace == s.getIntValue("State", -1)) {
                AgMetaData copy = (AgMetaData) s.clone();
                copy.m_parent = target;
                copy.m_prev = t.m_prev;
                copy.m_next = t.m_next;
                if (null == t.m_prev) target.m_firstChild = copy; else t.m_prev.m_next = copy;
                if (null == t.m_next) target.m_lastChild = copy; else t.m_next.m_prev = copy;
                t.m_parent = t.m_prev = t.m_next = null;
            } else {
                mergeMeta(s, t);
            }
        }
        return target;
    }

    private static boolean eq(Object a, Object b)
    {
        return (null == a) ? (null == b) : a.equals(b);
    }

    // ------------------------------------------------------------------ output

    /** The node in the text form. */
    public String toString()
    {
        return MetaDataStreamer.toText(this);
    }

    /** Prints the node and its children in the text form to standard out. */
    public void DEBUGDump()
    {
        System.out.println(toString());
    }

    // Java serialization carries the node and its children (not parent or siblings) in the
    // binary form, so long sibling lists do not recurse.
    private void writeObject(ObjectOutputStream out) throws IOException
    {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        MetaDataStreamer.writeBinary(this, bytes, null, false);
        out.writeInt(bytes.size());
        bytes.writeTo(out);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException
    {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        AgMetaData read;
        try {
            read = MetaDataParser.fromStream(new ByteArrayInputStream(bytes));
        } catch (MalformedMetaDataException x) {
            throw new IOException(x.getMessage());
        }
        m_type = read.m_type;
        m_names = read.m_names;
        m_values = read.m_values;
        m_firstChild = read.m_firstChild;
        m_lastChild = read.m_lastChild;
        for (AgMetaData m = m_firstChild; null != m; m = m.m_next) {
            m.m_parent = this;
        }
    }
}
