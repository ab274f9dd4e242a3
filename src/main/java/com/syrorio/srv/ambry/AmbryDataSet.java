package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;

import java.util.Enumeration;
import java.util.Vector;

/**
 * The data a presentation shows: a DATASET node of its metadata naming the table it reads
 * (Table, else its Name), whether the presentation opens without reading rows (NoInitialQuery),
 * and the data sets of its detail tables as DATASET children.
 */
public class AmbryDataSet
{
    static final String TYPE = "DATASET";

    private final AmbryWebbase m_webbase;
    private final AgMetaData m_meta;

    public AmbryDataSet(AmbryWebbase webbase, AgMetaData meta)
    {
        m_webbase = webbase;
        m_meta = meta;
    }

    public String getName()
    {
        return m_meta.getNameProperty();
    }

    AmbryWebbase getWebbase()
    {
        return m_webbase;
    }

    String getTable()
    {
        return m_meta.getStringValue("Table", getName());
    }

    public boolean noInitialQuery()
    {
        return m_meta.getBooleanValue("NoInitialQuery", false);
    }

    public Enumeration subDataSets()
    {
        Vector subs = new Vector();
        for (AgMetaData m = m_meta.getFirstChild(); null != m; m = m.getNextMetaData())
            if (TYPE.equals(m.getType()))
                subs.addElement(new AmbryDataSet(m_webbase, m));
        return subs.elements();
    }

    /**
     * Throws when the table of this data set or of one of its sub data sets is not in the
     * webbase's schema.
     */
    public void validate() throws AmbryException
    {
        if (null == m_webbase.getTableMeta(getTable()))
            throw new AmbryException("Data set " + getName() + ": no table " + getTable() + " in " + m_webbase.getDBName());
        for (Enumeration e = subDataSets(); e.hasMoreElements();)
            ((AmbryDataSet)e.nextElement()).validate();
    }

    /**
     * The data set with the sub data sets of an extension (a referring presentation's DATASET)
     * added to its own.
     */
    public static AmbryDataSet mergeDataSets(AmbryDataSet dataSet, AmbryDataSet extension)
    {
        AgMetaData merged = (AgMetaData)dataSet.m_meta.clone();
        for (AgMetaData m = extension.m_meta.getFirstChild(); null != m; m = m.getNextMetaData())
            if (TYPE.equals(m.getType()))
                merged.addChild((AgMetaData)m.clone());
        return new AmbryDataSet(dataSet.m_webbase, merged);
    }
}
