package com.syrorio.des.impl.mdconversion;

import com.syrorio.des.impl.desutil.MessageHandler;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.MDHelper;

/**
 * STAND-IN for the designer's metadata conversion (the designer is a separate program, not
 * rebuilt here): metadata older than the converter's CURRENT_VERSION is brought to that version
 * (the designer's own changes between layouts are not known here).
 */
public class MDConverter
{
    /** True when md was older than the converter's version and now carries it. */
    public static boolean upgrade(AgMetaData md, String converterClass, Object[] args, MessageHandler handler) throws Exception
    {
        int current = Class.forName(converterClass).getField("CURRENT_VERSION").getInt(null);
        if (md == null || MDHelper.getMetaDataVersion(md) >= current)
            return false;
        md.setProperty(MDHelper.VERSION, Integer.valueOf(current));
        return true;
    }
}
