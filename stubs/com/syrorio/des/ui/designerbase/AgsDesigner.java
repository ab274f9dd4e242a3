package com.syrorio.des.ui.designerbase;

import com.syrorio.des.impl.mdconversion.MDConverter;
import com.syrorio.rt.application.AgsSubprogram;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoCmdLine;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.AgoUpload;
import com.syrorio.rt.util.MetaDataStreamer;

import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * STAND-IN for a designer of the designer program (a separate program, not rebuilt here), as
 * MDUpgrade launches it: with the arguments "<webbase or directory URL> <name>" it opens the
 * object's metadata, upgrades it with its type's converter (MDConverter), saves it back with
 * doSaveWithOptionalCompile and quits with quitDesigner. It shows no window.
 */
public abstract class AgsDesigner extends AgsSubprogram
{
    private final String m_converter;
    private final String m_directory;
    private URL m_url;
    private AgMetaData m_meta;
    private boolean m_upgraded;

    /** A designer of objects under directory (relative to the webbase) with this converter. */
    protected AgsDesigner(String converter, String directory)
    {
        m_converter = converter;
        m_directory = directory;
    }

    public String getTitle()
    {
        return getClass().getName();
    }

    public void processArguments(String[] args) throws AgoException
    {
        AgoCmdLine cmdLine = getCmdLine(args, "h", "");
        String dir = cmdLine.getArgString(0);
        try
        {
            // a file (MDUpgrade -s) lies in the folder given, an object of the server in its type's
            m_url = new URL(dir + (dir.startsWith("file:") ? "" : m_directory) + cmdLine.getArgString(1));
        }
        catch (MalformedURLException ex)
        {
            throw new AgoException(ex, ex.getMessage());
        }
    }

    public void startSubprogram() throws Exception
    {
        // the server's resources give their metadata when asked for it with an access mode
        m_meta = MetaDataParser.fromURL(new URL(m_url + "?accessMode=binary"));
        m_upgraded = MDConverter.upgrade(m_meta, m_converter, null, null);
    }

    protected void showSubprogramFrame(Frame frame)
    {
    }

    public boolean getMetaDataUpgradeStatus()
    {
        return m_upgraded;
    }

    /** Saves the metadata where it was read (nothing is compiled, see Builder). */
    public void doSaveWithOptionalCompile(boolean compile) throws Exception
    {
        byte[] text = MetaDataStreamer.toByteBuffer(m_meta, null, MetaDataStreamer.TEXT).toByteArray();
        if (m_url.getProtocol().equals("file"))
            Files.write(Paths.get(m_url.toURI()), text);
        else
            AgoUpload.put(m_url, new ByteArrayInputStream(text), "text/plain", text.length);
    }

    public void quitDesigner()
    {
        quit();
    }
}
