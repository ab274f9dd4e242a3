package com.syrorio.srv.dbutil;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Single wild-card `*' filter for the list() operation on java.io.File objects.
 * The wild-card `*' is recognised in only one place in the filename (its
 * first occurrence) and matches a sequence of arbitrary length and
 * composition. The part before the wild-card must prefix the filename and
 * the part after it, if any, must end it.
 *
 * <ul>
 * <li>{@code "/tmp/test.*"}</li>
 * <li>{@code "/tmp/*.txt"}</li>
 * </ul>
 *
 * A pattern without a wild-card matches only that exact filename.
 *
 * Any path information is discarded, only filenames are considered for
 * matching. Directories are never accepted.
 */
public class AgSingleWildCardFilter implements FilenameFilter {

//==============================================================================
// Static Members
//==============================================================================

    /**
     * Simple debug printing function.
     */
    static void dp(String s) {
      System.out.println(s);
    }

    /**
     * This is the character that this filename filter recognises as being a
     * wild-card character. The default is {@code '*'}.
     */
    public static char g_wildCardCharacter = '*';   // define a global wild card character


//==============================================================================
// Private members
//==============================================================================

    /**
     * Pattern as given, including any path information.
     */
    private String  m_pathname;
    private String  m_name;
    /**
     * Part of the pattern before the wild-card. This is null if there is no wild-card.
     */
    private String  m_prefix;

    /**
     * Suffix of the pattern to be matched. This is set to null if a prefix match.
     */
    private String  m_suffix;

    /**
     * Wild-card character index
     */
    private int     m_wildCardIdx = -1;

    /**
     * Whether to match with case sensitive or case insensitive filename matching.
     */
    private boolean m_caseSensitive;




//==============================================================================
// Constructors/Destructors
//==============================================================================

    /**
     * Public Single Wild Card Constructor.
     * <p> Creates a new
     *     <code>AgSingleWildCardFilter</code>
     *     object that instantiates a new
     *     <code>FilenameFilter</code>
     *     context.
     * @param pathname Filename pattern to combine the wild card.
     * @param caseSensitive Whether to match with case sensitive or case insensitive
     *                      filename matching.
     * @see FilenameFilter
     */
    public AgSingleWildCardFilter (String pathname, boolean caseSensitive)
    {
      int len;
      File file = null;

      m_pathname = pathname;
      file   = new File(pathname); // filename string
      m_name = file.getName();
      file   = null;

      m_wildCardIdx = m_name.indexOf(g_wildCardCharacter);
      if (m_wildCardIdx > -1)
      {
        m_prefix = m_name.substring(0,m_wildCardIdx);
        len = m_name.length() - 1;

        // handle suffix matching
        if (m_wildCardIdx != len)
          m_suffix = m_name.substring(m_wildCardIdx+1);
        // wild-card is last, prefix match only
        else
          m_suffix = null;
      }
      else
      {
        m_prefix = m_suffix = null;
      }

      m_caseSensitive = caseSensitive;
      if (m_caseSensitive == false)
      {
        // modify the patterns accordingly
        m_prefix = null==m_prefix ? null : m_prefix.toLowerCase();
        m_suffix = null==m_suffix ? null : m_suffix.toLowerCase();
      }
    }

    /**
     * Single Wild Card accept method.
     * <p> Accept filenames and file objects that conform to the inheriting
     *     contex's pattern.
     * @param dir Parent path information.
     * @param name Filename info and anything specified absolute path information.
     * @return boolean
     * @see File
     */
    public boolean accept (File dir, String name)
    {
      String testname;
      File   file;

      file = new File (dir, name);

      // directories are not valid entries and silently be ignored
      if (file.isFile() == false)
        return false;

      testname = m_caseSensitive ? name : name.toLowerCase();

      // prefix and suffix must not overlap in the filename
      if (null != m_prefix && testname.startsWith(m_prefix) &&
          (null==m_suffix? true : (testname.endsWith(m_suffix) &&
           testname.length() >= m_prefix.length() + m_suffix.length())))
        return true;

      // test exact file name match if no wild-card
      else if (-1 == m_wildCardIdx &&
               (m_caseSensitive ? testname.equals(m_name) : testname.equalsIgnoreCase(m_name)))
          return true;

      return false;
    }

    public String toString()
    {
      StringBuffer buf = new StringBuffer();

      buf.append("==> Wild Card Filter : ");
      buf.append(m_pathname);
      buf.append("\n   name           : ");
      buf.append(m_name);
      buf.append("\n   index          : ");
      buf.append(m_wildCardIdx);
      buf.append("\n   prefix         : ");
      buf.append(m_prefix);
      buf.append("\n   suffix         : ");
      buf.append(m_suffix);
      buf.append("\n   case sensitive : ");
      buf.append(m_caseSensitive);
      buf.append("\n");

      return buf.toString();
    }

//==============================================================================
// Public Static Helper Filter Methods
//==============================================================================

    /**
     * getFilenames static method for retrieving a list of filenames that match
     * the wild-card pattern. This pattern may include any file path
     * information necessary for looking in specific directories. If path
     * information is not supplied, files are looked up in {@code dir}, or in
     * the working directory if {@code dir} is null.
     * @param dir Optional directory to search when the pattern carries no
     *            path information.
     * @param wildpath Filename pattern to match that contains a wild card.
     * @param caseSensitive Whether to do case sensitive filename matching or
     *                      not.
     * @return Matching filenames list as a String array, or null if the
     *         directory does not exist.
     */
    public static String [] getFilenames (String dir, String wildpath, boolean
      caseSensitive)
    {
      int lastIdx;
      String [] fileList = null;
      FilenameFilter filter;
      File containerDir = null;

      // check for a path seperator in the pattern -> must be a directory
      lastIdx = wildpath.lastIndexOf(File.separatorChar);
      if (-1 == lastIdx)
      {
        // no directory param, use the working directory
        if (null == dir)
        {
          containerDir = new File(".");
        }
        else // otherwise, use the directory provided as a search parameter
        {
          containerDir = new File(dir);
        }
      }
      else //extract the path from the wildpath pattern
      {
        String containerPath = wildpath.substring(0,lastIdx);
        containerDir = new File(containerPath);
      }

      // make sure we are pointing to a directory
      if (containerDir.isDirectory())
      {
        filter = new AgSingleWildCardFilter(wildpath,caseSensitive);
        fileList = containerDir.list(filter);
      }

      return fileList;
    }

}
