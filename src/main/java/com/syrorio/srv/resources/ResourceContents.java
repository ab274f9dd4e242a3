package com.syrorio.srv.resources;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * This class hide the details of how the contents of the resources are accessible; the file can be
 * - a seperate physical ( external ) file, the identifier for it is a string
 * - a seperate part in a packed rsrc, the identifier for it is a package id string
 */
class ResourceContents
{
   private static void dp(String s)
   {
      System.out.println(s);
   }


   // identifier for the resource whose contents is being represented.
   String m_resrc;

   // path to the location of the physical or packed file
   String m_filePath;

   // If it is an external file, this will contain it; The same can be obtained from m_filePath as well
   File m_file;

   /**
    * contentType defines where and how the contents is stored.
    * There are 3 kinds of contents possible:
    *  - embedded : the contents has no physical file of its own
    *  - external : there is one physical file per resource, so the contents
    *    is in the physical file itself.
    *  - packed   : the contents is embedded within a parent package physical file.
    */
   int m_contentType;

   // If it is a package file, this is the part kind that holds the contents
   // of the resource. It is used to find the appropriate part in the package file.
   String m_partKind;

   // Types of content
   public final static int NONE = 0;
   public final static int EXTERNAL = 1;
   public final static int EMBEDDED = 2;
   public final static int PACKED   = 3;

   // ----------------------------------------------------------------------------------

   /**
    * Constructor for contents given only by its kind, eg embedded contents.
    */
   public ResourceContents(String inResource, int inContentType)
   {
      m_resrc = inResource;
      m_contentType = inContentType;
   }

   /**
    * Constructor for regular File resources.
    */
   public ResourceContents(String inResource, String absFilePath)
   {
      m_resrc = inResource;
      m_filePath = absFilePath;
      // The path is kept as given. The two-part constructor stores an absolute path instead.
      m_file = new File(absFilePath);
      m_contentType = EXTERNAL;
   }

   /**
    * Constructor for regular File resources. The path is given in parts.
    */
   public ResourceContents(String inResource, String parentPath, String fileName)
   {
      m_resrc = inResource;
      m_file = new File(parentPath, fileName);
      m_filePath = m_file.getAbsolutePath();
      m_contentType = EXTERNAL;
   }

   /**
    * Constructor for packed contents. Only the parent packed file
    * and the part kind is given.
    * Sufficient for getting the input stream.
    */
   public ResourceContents(String inResource,
                           String parentPackFile, int inContentType, String inPartKind)
   {
      m_resrc = inResource;
      // For packed contents the file is the parent package, not the resource itself.
      m_file = new File(parentPackFile);
      m_filePath = m_file.getAbsolutePath();
      m_contentType = inContentType;
      m_partKind = inPartKind;
   }

   // Accessors begin ---------------------------------------------------------------

   /**
    * Getter for attribute m_contentType.
    * @return Value of m_contentType.
    */
   public final int getContentType()
   {
      return m_contentType;
   }

   /**
    * Returns the lastmodified timestamp on the file
    * that stores the contents of the Resource, or 0 if the contents is not external.
    * @return the lastmodified timestamp
    */
   public final long lastModified()
   {
      // File.lastModified also returns 0 for a missing external file, so 0 alone does not tell
      // non-external from absent.
      return (m_contentType == EXTERNAL) ?
         m_file.lastModified() :
         0;
   }

   /**
    * Returns true if the contents is external and the underlying file is present.
    *
    * @return file present.
    */
   public final boolean fileExists()
   {
      return (m_contentType == EXTERNAL) ?
         m_file.exists() :
         false;
   }

   /**
    * Returns a stream over the contents. Will return null if unable to create one.
    *
    * @return stream over the contents.
    */
   public InputStream getInputStream()
      throws FileNotFoundException, IOException
   {
      ByteBufferInputStream bin = null;

      switch (m_contentType)
      {
         case EXTERNAL :
         {
            // read the whole file into a ByteBuffer and use it for the resource.
            int l = (int)m_file.length();
            // Files must stay under 2 GB, since the length is cast to int. A file that changes
            // between length and read fails the size check.
            AgByteBuffer bb = new AgByteBuffer(new  FileInputStream(m_file), l);
            // A short read throws rather than serving truncated contents.
            if (l != bb.size())
            {
               // Make sure that we have read the full standalone file
               throw new IOException("Failed to read the full file : " +
                                     m_file.getName());
            }
            bin = new ByteBufferInputStream(bb);
            break;
         }
         case PACKED   :
         {
            AgMetaData md = null;
            try
            {
               // Read the whole packed file into internal MetaData structure.
               md = MetaDataParser.fromFile(m_filePath);
            }
            catch (Exception ex)
            {
               // an unreadable packed file yields no stream.
               return bin;
            }

            // Every child is scanned without stopping. If several parts match, the last match
            // supplies the stream.
            AgMetaData child = md.getFirstChild();
            while (child != null)
            {
               String mType = child.getType();
               // Both the child type and PartKind are compared ignoring case.
               if ( mType.equalsIgnoreCase("Part") )
               {
                  String pKind = child.getStringValue("PartKind");
                  if ( pKind.equalsIgnoreCase(m_partKind) )
                  {
                     // If this part kind contains the body, contents will be in the ByteData.
                     // If not, it will be nested metadata.
                     byte[] contents = (byte[])child.getObjectValue("ByteData");
                     if ( contents != null )
                     {
                        bin  = new ByteBufferInputStream(contents);
                     }
                     else
                     {
                        // stream the first child of the part.
                        AgMetaData partRoot = child.getFirstChild();
                        bin  = MetaDataStreamer.toByteBufferInputStream(partRoot, null,
                                                                        1);
                     }
                  }
               }
               child = child.getNextMetaData();
            }
            break;
         }
      }

      // NONE, EMBEDDED, an unreadable package, or a package with no matching part all yield null.
      return bin;
   }

   /**
    * Uses File.length() to obtain the disk length of the file.
    *
    * @return  length of underlying file in bytes. Will return
    *   -1 if the contents is not external.
    */
   public final long fileLength()
   {
      // -1 keeps non-external contents apart from an empty file, which reports 0.
      return (m_contentType == EXTERNAL) ?
         m_file.length() :
         -1;
   }

   /**
    * Convenience routine to check if the contents of the resource is external.
    */
   public final boolean isExternal()
   {
      return (m_contentType == EXTERNAL);
   }

   /**
    * A convenience routine that returns the path of the resource file.
    *
    * @return underlying File.toString(). Will
    *     return an empty sting for PACKED or EMBEDDED resources.
    */
   public final String getFilePath()
   {
      // Not null for non-external contents, so callers can concatenate without checking.
      return (m_contentType == EXTERNAL) ?
         m_file.toString() : "";
   }
}
