/*
 * Expands packed-metafile placeholders in a metadata tree into resource entries under a domain
 * tree. resolvePackedMetaDir walks md depth-first. For each RESOURCEDIR_PACKED_METAFILE node with
 * a FileDir value, it gets a list of file names from AgPackedMetaLister, passes each to
 * resolvePackedMetaFile, and then calls remove() on the node. resolvePackedMetaFile parses one
 * file and, for every complete Part child, finds or builds the RESOURCEDIR chain named by its
 * RelPath under domD. It then appends a RESOURCE_PACKED_METAFILE entry there that points back at
 * that file.
 */
package com.syrorio.srv.dbboot;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rt.util.MetaDataParser;

import java.io.IOException;
import java.util.Enumeration;
import java.util.StringTokenizer;
import java.util.Vector;

class AgResolveResourceMetaData
{
    static void dp(String message) 
    {
        System.out.println(message);
    }

    public static void resolvePackedMetaDir(AgMetaData md, AgMetaData domD) 
        throws MalformedMetaDataException, AgoException, IOException
    {
        String targetName = null;
        String type = md.getType();
        
        if ("RESOURCEDIR_PACKED_METAFILE".equals(type))
        {
            targetName = md.getStringValue("FileDir");
            if (null == targetName)
                return;
            
            // The two null arguments are passed as given; each element is cast to String below, so
            // the list must hold file names.
            Vector list = 
                AgPackedMetaLister.getList(targetName, null, null);

            for (Enumeration e = list.elements() ; e.hasMoreElements() ;) 
                resolvePackedMetaFile((String)e.nextElement(), domD);
            md.remove();
        }
        
        // Recursion still visits md's children after the remove() call above.
        for (AgMetaData child = md.getFirstChild() ; null != child ; 
             child = child.getNextMetaData() )
            resolvePackedMetaDir(child, domD);
    }
    
    public static void resolvePackedMetaFile(String packedMetaFileName, 
                                             AgMetaData domD) 
        throws MalformedMetaDataException, AgoException, IOException
    {
        AgMetaData md = MetaDataParser.fromFile(packedMetaFileName);
        
        for (AgMetaData child = md.getFirstChild() ; null != child ; 
             child = child.getNextMetaData() )
        {
            // Child types other than Part are ignored, and the type match is case-insensitive.
            if (child.getType().equalsIgnoreCase("Part"))
            {
                // A Part missing any of RelPath, FileName, Content-Type or PartKind is skipped
                // without error.
                String relPath = child.getStringValue("RelPath");
                if (null == relPath)
                    continue;
                String objName = child.getStringValue("FileName");
                if (null == objName)
                    continue;
                String ctype = child.getStringValue("Content-Type");
                if (null == ctype)
                    continue;
                String kind = child.getStringValue("PartKind");
                if (null == kind)
                    continue;

                // Walks RelPath one segment at a time from domD, reusing a RESOURCEDIR child whose
                // Name equals the segment. For example, RelPath "a/b/c" with only "a" present
                // descends into a, then creates b under a and c under b, so the entry lands in c.
                AgMetaData m = domD;
                StringTokenizer stoker = 
                    new StringTokenizer(relPath, "/");
                // StringTokenizer drops empty segments, so "a//b" and "/a/b" resolve like "a/b",
                // and a RelPath of only slashes leaves m at domD.
                while (stoker.hasMoreTokens())
                {
                    String token = stoker.nextToken();
                    AgMetaData cm = 
                        m.findChild("RESOURCEDIR", "Name", token);
                    if (null != cm)
                    {
                        m = cm;
                        continue;
                    }
                    // Missing directory: create it and the rest of the path below it
                    AgMetaData dm = 
                        new AgMetaData("RESOURCEDIR");
                    dm.setProperty("Name", token);
                    m.appendTail(dm);
                    cm = dm;
                    while (stoker.hasMoreTokens())
                    {
                        token = stoker.nextToken();
                        dm = new AgMetaData("RESOURCEDIR");
                        dm.setProperty("Name", token);
                        cm.appendTail(dm);
                        cm = dm;
                    }
                    m = cm;
                    // Once one segment is missing, nothing below it can exist, so lookup stops
                    // here.
                    break;
                }
                AgMetaData lm = 
                    new AgMetaData("RESOURCE_PACKED_METAFILE");
                lm.setProperty("Name", objName);
                lm.setProperty("Content-Type", ctype);
                lm.setProperty("PartKind", kind);
                // Records which packed file the part came from.
                lm.setProperty("FilePath", packedMetaFileName);
                m.appendTail(lm);
            }
        }
    }
}
