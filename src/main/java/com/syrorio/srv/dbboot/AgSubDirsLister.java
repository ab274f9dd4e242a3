/*
 * Recursively collects the absolute paths of every subdirectory under a starting directory, using
 * its own filter to keep only directory entries. listDirs lists the immediate subdirectories and
 * appends them all to the shared Vector before recursing into each, so siblings at a level precede
 * their descendants. main prints the result for a directory given on the command line.
 */
package com.syrorio.srv.dbboot;

import java.io.File;
import java.io.FilenameFilter;
import java.util.Enumeration;
import java.util.Vector;

class AgSubDirsLister implements FilenameFilter
{
    /**
     * Read once at class load from the file.separator system property and used to join parent and
     * child names.
     */
    static String _separator = null; 
    
    static
    {        
        _separator =  System.getProperty("file.separator");
    }    
    static void dp(String message) 
    {
        System.out.println(message);
    }

    public static Vector listDirs(String dirName, Vector dirs, AgSubDirsLister lister)
        throws SecurityException
    {
        if (null == lister)
            lister = new AgSubDirsLister();
        File dir = new File(dirName);
        // A missing or non-directory path returns dirs unchanged, which is null on a top-level
        // call that passed no Vector.
        if (!(dir.exists() && dir.isDirectory()))
            return dirs;
        String[] list =  dir.list(lister);
        if (null != list)
        {
            // Created once any listing succeeds, so an existing directory with no subdirectories
            // yields an empty Vector, not null.
            if (null == dirs)
                dirs = new Vector();
            String absolutePathName = dir.getAbsolutePath();
            for (int i = 0; i < list.length; i++)                
                dirs.addElement(absolutePathName + _separator + list[i]);
            for (int i = 0; i < list.length; i++)                
                listDirs(absolutePathName + _separator + list[i],
                         dirs, lister);
        }
        return dirs;            
    }
    
    public boolean accept(File dir, String name)
    {
        File file = new File(dir, name);
        return (file.exists() && file.isDirectory());
    }
    
    public static void main(String[] args) 
    {
        String dir = args[0];
        dp("-- checking directory : " + dir);
        Vector list = listDirs(dir, null, null);
        // Null means the path was not a listable directory; an empty result prints only the
        // header.
        if (null == list)
            dp("==> no directories found under : " + dir);
        else
        {
            dp("++> DIRECTORY LISTING <++");
            int i = 1;
            for (Enumeration e = list.elements() ; e.hasMoreElements() ;) {
                dp(new StringBuffer().
                   append(i++).
                   append(".\t").
                   append(e.nextElement()).toString());
            }
        }
        java.lang.System.exit(0);
    }
}
