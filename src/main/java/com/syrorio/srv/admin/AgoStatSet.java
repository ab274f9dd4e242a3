/*
 * Collects statistics into a set and reads their current values in one call; each stat is
 * identified by a stat name and an owner path. Stats can be added one at a time, added as an
 * array, read from a metadata stream grouped by owner path, or taken from metadata by initialize.
 * addStat, setStats and initialize admit only stats whose owner path matches the cluster and
 * server of the first stat. The first getValues or initialize call resolves each stat to its stat
 * element and an index inside it, kept in two parallel vectors, and then freezes the set. The set
 * can be written back out as metadata to a stream or a file.
 */
package com.syrorio.srv.admin;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rt.util.AgoSecurityException;
import com.syrorio.rt.util.AgoURLHelper;
import com.syrorio.rt.util.AgoUnrecoverableSystemException;
import com.syrorio.rt.util.MetaDataParser;
import com.syrorio.rt.util.MetaDataStreamer;
import com.syrorio.rt.util.Misc;
import com.syrorio.rt.util.StringMisc;
import com.syrorio.rts.adminapi.AgiAdmStatElement;
import com.syrorio.rts.adminapi.AgiAdmStatSet;
import com.syrorio.rts.adminapi.AgoAdmStatInfo;
import com.syrorio.rts.rtsutil.StatHelper;
import com.syrorio.srv.api.SrvAdmResources;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

class AgoStatSet implements AgiAdmStatSet {

  /**
   * Resource manager whose numbered messages are used by the wrapped exceptions and by toString.
   */
  protected AgoRsrcMgr m_IC = SrvAdmResources.getIC();

  AgoServer m_server;
  private AgMetaData	m_metaStatSet = null;

  // m_statInfos holds the requested AgoAdmStatInfo entries;
  // m_statElements holds the resolved stat elements once the set is frozen.
  private Vector m_statInfos = null;
  private Vector m_statElements = null;

  /**
   * Stat index within each resolved element, parallel to m_statElements: entry i is read from
   * element i.
   */
  private int[]   m_statIndices = null;
  /**
   * Once true, addStat and removeStat do nothing and getValues no longer rebuilds the element
   * lookup.
   */
  private boolean	m_freeze = false;
  private Enumeration[] m_aggElements = null;
  /**
   * True only when every resolved stat shares the first stat's owner path; it is recomputed on
   * each resolution.
   */
  private boolean m_optimizable = false;
  /**
   * Cluster and server parts of the first admitted stat's owner path; a null part is filled in
   * later from a stat that has one.
   */
  private String m_clusterSpec;
  private String m_serverSpec;

  /**
   * Prepares a set for initialize, which reads the stats out of metaStatSet; m_statElements is
   * created here because initialize appends to it rather than creating it.
   */
  public AgoStatSet(AgoServer server, AgMetaData metaStatSet)
  {
    m_server = server;
    m_metaStatSet = metaStatSet;
    m_statInfos = new Vector();
    m_statElements = new Vector();
  }

  /**
   * Empty set; m_statElements stays null, so the first getValues call performs the lookup.
   */
  public AgoStatSet(AgoServer server)
  {
    m_server = server;
    m_statInfos = new Vector();
  }

   /**
    * Stats are grouped by owner path so each stat element is fetched once and asked for all its
    * names in a single getStatInfos call. Entries missing a name or a path, and paths that resolve
    * to no element, are skipped, and the cluster/server check is not applied. Every failure, I/O
    * included, is rethrown wrapped with message 115.
    */
   public AgoStatSet (AgoServer server, InputStream in)
          throws  AgoUnrecoverableSystemException, AgoSecurityException, IOException
   {
    m_server = server;
    m_statInfos = new Vector();

    //
    // Temporary table to store path->(statNames)* association,
    // so we can do bulk get...
    //
    Hashtable elementStatsTable = new Hashtable();
    String metatype = null;

    try
    {
      AgMetaData meta = MetaDataParser.fromStream( in );
      AgMetaData child ;
      for (child = meta.getFirstChild(); child != null; child = child.getNextMetaData())
      {
        String name  = (String)child.getProperty("StatName");
        String ownerPath  = (String)child.getProperty("OwnerPath");

        boolean bNamePresent = !com.syrorio.rt.util.StringMisc.isEmpty(name);
        boolean bPathPresent = !com.syrorio.rt.util.StringMisc.isEmpty(ownerPath);

        if (bNamePresent && bPathPresent )
        {
          // Example: entries (a, /p), (b, /p) and (c, /q) yield /p -> [a, b] and /q -> [c].
          Vector statList = (Vector) elementStatsTable.get(ownerPath);
          if (statList != null)
            statList.addElement(name);
          else
          {
            statList = new Vector();
            statList.addElement(name);
            elementStatsTable.put(ownerPath, statList);
          }
        }
      }

      //
      // Now traverse the hash table, and get the stats:
      //
      Enumeration paths = elementStatsTable.keys();
      // Hashtable key order is unspecified, so the resulting stat order need not match the input
      // order.
      while (paths.hasMoreElements())
      {
        String path = (String) paths.nextElement();
        AgiAdmStatElement element = m_server.getStatElement(path);
        if (element != null)
        {
          Vector vStats = (Vector) elementStatsTable.get(path);
          String[] statNames = new String[vStats.size()];
          vStats.copyInto(statNames);

          AgoAdmStatInfo[] infos = element.getStatInfos(statNames);
          if (infos != null)
          {
            for (int j=0; j<infos.length; j++)
            {
              m_statInfos.addElement(infos[j]);
            }
          }
        }
      }
    } catch (Exception ex)
      { throw new  AgoUnrecoverableSystemException(ex, m_IC, 115); }
  }

  /**
   * Null stats, a frozen set and stats whose cluster or server differs from the set's are ignored
   * without error; duplicates are kept.
   */
  public void addStat(AgoAdmStatInfo stat)
  {
    if (null == stat || m_freeze) return;

    if (!checkServerPath(stat))
      return;

    m_statInfos.addElement(stat);
  }

  /**
   * Removes the first equal entry, if any; ignored once the set is frozen.
   */
  public void removeStat(AgoAdmStatInfo stat)
  {
    if (null == stat || m_freeze) return;

    m_statInfos.removeElement(stat);
  }


  /**
   * Appends, in array order, each entry that passes the cluster/server check; a null array adds
   * nothing.
   */
  public void setStats(AgoAdmStatInfo[] stats)
  {
    if (null != stats)
    {
      for (int i=0; i < stats.length; i++)
      {
        if (this.checkServerPath(stats[i]) )
        {
          m_statInfos.addElement(stats[i]);
        }
      }
    }
  }


  /**
   * Returns null, not an empty array, when the set holds no stats.
   */
  public AgoAdmStatInfo[] getStats()
  {
    AgoAdmStatInfo[] infos = null;

    if (!m_statInfos.isEmpty())
    {
      infos = new AgoAdmStatInfo[m_statInfos.size()];
      Misc.enumToArray(m_statInfos.elements(), infos);
    }

    return infos;
  }


  /**
   * A null stream is a no-op; I/O errors pass through unchanged and anything else is wrapped with
   * message 113.
   */
  public void toStream(OutputStream out)
          throws AgoUnrecoverableSystemException, IOException
  {

    if( null != out)
    {
      try
      {
        AgMetaData meta = statInfosToMeta();
        MetaDataStreamer.toStream( meta, out, null, 0);
      } catch(IOException ex)
        { throw ex; }
      catch (Exception ex)
        { throw new  AgoUnrecoverableSystemException(ex, m_IC, 113); }
    }
  }


  /**
   * Same as toStream but written to the file's absolute path, with message 114 for non-I/O
   * failures.
   */
  public void toFile(File file)
          throws AgoUnrecoverableSystemException, IOException
  {
    if( null != file)
    {
      try
      {
        AgMetaData meta = statInfosToMeta();
        MetaDataStreamer.toFile( meta, file.getAbsolutePath(), null, 0);
      } catch(IOException ex)
      { throw ex; }
      catch (Exception ex)
      { throw new  AgoUnrecoverableSystemException(ex, m_IC, 114); }
    }
  }


  /**
   * Returns null for an empty set; otherwise one value per resolved element, in the order the
   * stats were added.
   */
  public long[] getValues() throws AgoUnrecoverableSystemException, AgoSecurityException
  {
    if (m_statInfos.isEmpty())
      return null;

    /*
     The first time the call is made, the statistic elements are looked-up
     and gathered into m_statElements.
     The StatSet remains frozen at that point.
    */
    try
    {
      if (!m_freeze)
      {
        // m_statElements is null only for sets built without metadata or after a failed lookup, so
        // each successful lookup runs once.
        if (null == m_statElements)
        {
          m_statElements = new Vector();
          m_statIndices = new int[m_statInfos.size()];

          int i = 0;
          m_optimizable = true;
          String savedOwnerPath = null;

          Enumeration e = m_statInfos.elements();
          while (e.hasMoreElements())
          {
            AgoAdmStatInfo statInfo = (AgoAdmStatInfo)e.nextElement();
            String ownerPath = statInfo.getOwnerPath();
            String statName  = statInfo.getName();
            PvSrvStatElement statElem = (PvSrvStatElement)m_server.getStatElement(ownerPath);
            m_statElements.addElement(statElem);
            // An owner path with no element leaves statElem null here; the resulting exception is
            // wrapped below with message 94.
            m_statIndices[i++] = statElem.getIndexFromName(statName);

            // Example: paths /s/a, /s/a, /s/b leave m_optimizable false after the third stat,
            // while three /s/a paths keep it true.
            if (null == savedOwnerPath)
              savedOwnerPath = ownerPath;
            else if (m_optimizable && !savedOwnerPath.equals(ownerPath))
              m_optimizable = false;

          }
        }

        m_freeze = true;
      }
    }
    catch (Exception e)
    {
      // Dropping the partial lookup lets the next call retry it from scratch, since m_freeze is
      // still false.
      m_statElements = null;
      if (e instanceof AgoUnrecoverableSystemException)
        throw (AgoUnrecoverableSystemException) e;

      if (e instanceof AgoSecurityException)
        throw (AgoSecurityException) e;

      throw new  AgoUnrecoverableSystemException(e, m_IC, 94);
    }

    long[] values = new long[m_statElements.size()];
    int i = 0;
    Enumeration e = m_statElements.elements();
    while (e.hasMoreElements())
    {
      PvSrvStatElement elem = (PvSrvStatElement)e.nextElement();
      // A dead element reports the sentinel -99999999 instead of a value; three stats whose second
      // element is dead give {v0, -99999999, v2}.
      if (elem.isAlive())
        values[i] = elem.getValue(m_statIndices[i]);
      else
        values[i] = -99999999L;
      i++;
    }

    return values;
  }

  /**
   * Meant for sets built with metadata: m_metaStatSet and m_statElements must be non-null, or the
   * NullPointerException surfaces as message 98. A child missing StatName or OwnerPath, or an
   * owner path with no element, also aborts with message 98.
   */
  public void initialize() throws AgoUnrecoverableSystemException
  {
    int statInfoIndex = 0;

    Vector statNames = new Vector();
    Vector ownerPaths = new Vector();

    try
    {
      String statName = null;
      String ownerPath = null;

      AgMetaData m = m_metaStatSet.getFirstChild();
      while (m != null)
      {
        statName  = m.getStringValue("StatName");
        ownerPath = m.getStringValue("OwnerPath");
        if (null == statName || null == ownerPath)
        {
          throw new AgoUnrecoverableSystemException(null, m_IC, 98);
        }
        statNames.addElement(statName);
        ownerPaths.addElement(ownerPath);

        m = m.getNextMetaData();
        statInfoIndex++;
      }
    }
    catch (Exception e) { throw new  AgoUnrecoverableSystemException(e, m_IC, 98); }

    // Sized for every named stat; when some are rejected below, the trailing slots stay zero.
    m_statIndices = new int[statNames.size()];
    try
    {
      Enumeration eNames = statNames.elements();
      int i = 0;
      m_optimizable = true;
      String savedOwnerPath = null;

      Enumeration e = ownerPaths.elements();
      while (e.hasMoreElements())
      {
        String ownerPath = (String)e.nextElement();
        // Names and paths were stored in step, so the two enumerations advance together.
        String statName  = (String)eNames.nextElement();
        PvSrvStatElement element = (PvSrvStatElement)m_server.getStatElement(ownerPath);

        if (null == element)
          throw new AgoUnrecoverableSystemException("failed to find the specified stat element");

        if (savedOwnerPath == null)
          savedOwnerPath = ownerPath;
        else if (m_optimizable && !savedOwnerPath.equals(ownerPath))
          m_optimizable = false;

        AgoAdmStatInfo statInfo = element.getStatInfo(statName);
        // addStat returns nothing, so an unchanged size is how a null or cluster/server-mismatched
        // stat is detected. Skipping it keeps m_statElements and m_statIndices aligned with
        // m_statInfos.
        int countBefore = m_statInfos.size();
        addStat(statInfo);
        if (m_statInfos.size() == countBefore)
          continue;
        m_statElements.addElement(element);

        m_statIndices[i++] = element.getIndexFromName(statName);
      }
    }
    catch (Exception e) { throw new  AgoUnrecoverableSystemException(e, m_IC, 98); }

    // Freezing here makes getValues skip its own lookup and use the elements gathered above.
    m_freeze = true;
  }


  public int hashCode()
  {
    // Follows getUniqueName, so the hash changes whenever stats are added or removed.
    return getUniqueName().hashCode();
  }


  /**
   * Two sets are equal when their cluster spec, server spec and stat list string all match.
   */
  public boolean equals(Object obj)
  {
    boolean eq = false;
    if (obj != null)
    {
       if (obj instanceof AgoStatSet)
       {
         AgoStatSet info = (AgoStatSet) obj;

         if (getUniqueName().equals(info.getUniqueName()))
           eq = true;
      }
    }

    return eq;
  }


  public String toString( )
  {
    String str = getClass().getName() + "@" + Integer.toHexString(hashCode()) + ": ";
    String[] summary = new String[3];
    summary[0] = (m_clusterSpec != null) ? m_clusterSpec : "";
    summary[1] = (m_serverSpec != null) ? m_serverSpec : "";
    summary[2] = (m_statInfos.toString());
    // Message 150 receives the cluster spec, the server spec and the stat list, with absent specs
    // passed as empty strings.
    str = str + m_IC.buildMessage( 150, summary);
    return str;
  }



  /**
   * Example with no cluster or server spec: "com.syrorio.srv.admin.AgoStatSet: ::" followed by the
   * Vector's toString of the stats.
   */
  public String getUniqueName()
  {
    // A missing spec still contributes its ':' separator, so a null spec and an empty one produce
    // the same name.
    String un = getClass().getName() + ": ";
    un = un + ((m_clusterSpec != null) ? m_clusterSpec + ":" : ":");
    un = un + ((m_serverSpec != null) ? m_serverSpec + ":" : ":");
    un = un + m_statInfos.toString();

    return un;
  }


  // Checks that the stat's owner path refers to the same cluster and server
  // as the stats already in the set.
  private boolean checkServerPath(AgoAdmStatInfo info)
  {
    String path = info.getOwnerPath();
    // parts[0] is taken as the cluster spec and parts[1] as the server spec.
    String[] parts = StatHelper.splitPath(path);

    //
    // First time...
    //
    if (m_statInfos.isEmpty())
    {
      // The first stat defines the set's cluster and server, even when a part is null.
      m_serverSpec = parts[1];
      m_clusterSpec = parts[0];
    }
    else
    {
      // A null part matches anything; a non-null part is compared by the URL each spec maps to, or
      // adopted if the set has none yet.
      String clusterSpec = parts[0];
      if (null != clusterSpec)
      {
        if (null != m_clusterSpec)
        {
          // compare urls
          if (!AgoURLHelper.getUrlFromSpec(m_clusterSpec).equals(AgoURLHelper.getUrlFromSpec(clusterSpec)))
          {
            return false;
          }
        }
        else
          m_clusterSpec = clusterSpec;
      }

      String serverSpec = parts[1];
      if (null != serverSpec)
      {
        if (null != m_serverSpec)
        {
          // compare urls
          if (!AgoURLHelper.getUrlFromSpec(m_serverSpec).equals(AgoURLHelper.getUrlFromSpec(serverSpec)))
          {
            return false;
          }
        }
        else
          m_serverSpec = serverSpec;
      }
    }

    return true;
  }




  /**
   * Builds a root StatSet node with StatVersion 1.0 and one StatInfo child per stat, in set order,
   * holding StatName and OwnerPath.
   */
  private AgMetaData statInfosToMeta()
  {

    AgMetaData meta = new AgMetaData();
    meta.setType("StatSet");
    meta.setProperty("StatVersion", "1.0");

    for (int i=0; i<m_statInfos.size(); i++)
    {
	    AgMetaData child = meta.addChild();
	    child.setType("StatInfo");

      AgoAdmStatInfo info = (AgoAdmStatInfo) m_statInfos.elementAt(i);
      child.setValue("StatName", info.getName() );
      child.setValue("OwnerPath", info.getOwnerPath() );
    }
    return meta;
  }

}
