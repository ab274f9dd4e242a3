package com.syrorio.srv.ambry;

import com.syrorio.rt.util.AgMetaData;

/**
 * Schema merging for the boot tool and the webbases.
 */
public class DBTable
{
    /**
     * Adds to dest a copy of each entry of src that dest lacks (same type and name, case
     * ignored). Entries dest already has are kept as they are, so dest takes precedence; a table
     * both have gets the columns only src lists.
     */
    public static void mergeMeta(AgMetaData src, AgMetaData dest)
    {
        for (AgMetaData m = src.getFirstChild(); null != m; m = m.getNextMetaData()) {
            String name = m.getNameProperty();
            AgMetaData d = (null == name) ? null : dest.findChildIgnoreCase(m.getType(), "Name", name);
            if (null == d)
                dest.addChild((AgMetaData)m.clone());
            else if ("TABLE".equalsIgnoreCase(m.getType()))
                for (AgMetaData col = m.getFirstChild(); null != col; col = col.getNextMetaData())
                    if ("COLUMN".equalsIgnoreCase(col.getType())
                        && null == d.findChildIgnoreCase("COLUMN", "Name", col.getNameProperty()))
                        d.addChild((AgMetaData)col.clone());
        }
    }
}
