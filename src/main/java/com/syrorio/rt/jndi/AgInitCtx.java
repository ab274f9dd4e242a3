package com.syrorio.rt.jndi;

import com.syrorio.rt.util.MetaDataParser;

import java.io.InputStream;
import java.util.Hashtable;

/**
 * The root of the server's name space, as its initial context: the contexts that
 * com/syrorio/rt/jndi/namespace.meta describes.
 */
public class AgInitCtx extends AgCtx
{
    public AgInitCtx(Hashtable env)
    {
        super(env);
        try
        {
            InputStream in = AgInitCtx.class.getResourceAsStream("namespace.meta");
            try
            {
                init(MetaDataParser.fromStream(in));
            }
            finally
            {
                in.close();
            }
        }
        catch (Exception x)
        {
            throw new IllegalStateException("the name space metadata cannot be read", x);
        }
    }
}
