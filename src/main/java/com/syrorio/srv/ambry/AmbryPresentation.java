package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MetaDataParser;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Vector;

/**
 * A presentation (a form or page made in the designer) as its resource stores it, in metadata
 * text form: its values (Name, PackageName, Bounds, JarFiles, UsesJars ...), its DATASET, and
 * the presentations it shows inside it, each a child that names it by URL (with its Name and,
 * when it is in another database, its Webbase).
 */
public class AmbryPresentation
{
    private final AmbryWebbase m_webbase;
    private final AgMetaData m_meta;

    AmbryPresentation(AmbryWebbase webbase, AgMetaData meta)
    {
        m_webbase = webbase;
        m_meta = meta;
    }

    /**
     * Reads a presentation of the webbase from its stored content.
     */
    public static AmbryPresentation init(AmbryWebbase webbase, InputStream in) throws AmbryException
    {
        try {
            return new AmbryPresentation(webbase, MetaDataParser.fromStream(in));
        } catch (IOException x) {
            throw new AmbryException(x, "Malformed presentation: " + x.getMessage());
        }
    }

    public AgMetaData getMetaData()
    {
        return m_meta;
    }

    public String getName()
    {
        return m_meta.getNameProperty();
    }

    public Object getProperty(String name)
    {
        return m_meta.getProperty(name);
    }

    public int[] getIntArrayValue(String name)
    {
        return m_meta.getIntArrayValue(name);
    }

    public String[] getStringArrayValue(String name)
    {
        return m_meta.getStringArrayValue(name);
    }

    /**
     * The presentation's data set, or null when it shows no data.
     */
    public AmbryDataSet getDataSet()
    {
        for (AgMetaData m = m_meta.getFirstChild(); null != m; m = m.getNextMetaData())
            if (AmbryDataSet.TYPE.equals(m.getType()))
                return new AmbryDataSet(m_webbase, m);
        return null;
    }

    /**
     * The references (AgMetaData) to the presentations shown inside this one.
     */
    public Enumeration subPresentations()
    {
        Vector refs = new Vector();
        for (AgMetaData m = m_meta.getFirstChild(); null != m; m = m.getNextMetaData())
            if (null != m.getStringValue("URL", null))
                refs.addElement(m);
        return refs.elements();
    }
}
