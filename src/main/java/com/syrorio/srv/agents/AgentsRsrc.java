/*
 * Defines integer message IDs for agent messages and looks up their text through one shared
 * resource manager. getString maps an ID to text via getIC, which builds the manager on first use
 * and returns the same one afterwards.
 */
package com.syrorio.srv.agents;

import com.syrorio.rt.util.AgoRsrcMgr;

/**
 * Message resource identifiers for application Agents
 *
 */

public class
AgentsRsrc {
   /**
    * IDs run consecutively from 0 in declaration order; the number at the end of a name is not the
    * value.
    */
   public static final int AgaAgent1=0;
   public static final int AgaAgent2=1;
   public static final int AgaAgent3=2;
   public static final int AgaAgent4=3;
   public static final int AgaAgent5=4;
   public static final int Agent1=5;
   public static final int Agent2=6;
   public static final int Agent3=7;
   public static final int Agent4=8;
   public static final int Agent5=9;
   public static final int Agent6=10;
   public static final int Agent7=11;
   public static final int Agent8=12;
   public static final int Agent9=13;
   public static final int Agent10=14;
   /**
    * Agent12 is 15, directly after Agent10 at 14, because values follow declaration order rather
    * than the number in the name.
    */
   public static final int Agent12=15;
   public static final int Agent13=16;
   public static final int Agent14=17;
   public static final int Agent15=18;
   public static final int Agent16=19;
   public static final int AgaInvokableAgent1=20;
   public static final int AgaUserContentAgent1=21;
   public static final int AgaUserContentAgent2=22;
   public static final int AgaUserContentAgent3=23;
   public static final int AgaUserContentAgent4=24;
   public static final int AgaUserContentAgent5=25;
   public static final int AgaUserContentAgent6=26;
   /**
    * AgaUserContentAgent9 is 27, right after AgaUserContentAgent6 at 26, for the same reason.
    */
   public static final int AgaUserContentAgent9=27;
   public static final int AgaUserContentAgent10=28;
   public static final int AgaUserContentAgent12=29;
   public static final int AgaUserContentAgent14=30;
   public static final int AgaUserContentAgent15=31;
   public static final int UserContentAgent1=32;
   public static final int UserContentAgent2=33;
   public static final int UserContentAgent3=34;
   public static final int AgentTable1=35;
   public static final int AgentTable2=36;
   public static final int AgentTable3=37;
   public static final int AgentTable4=38;
   public static final int InvokableAgent1=39;
   public static final int TableAgent1=40;
   public static final int TableAgent2=41;
   public static final int ResourceHolder1=42;
   public static final int ResourceHolder2=43;
   public static final int ResourceHolder3=44;
   public static final int TableRunSet1=45;
   /**
    * From here on the IDs carry descriptive names, but the numbering still rises by one per
    * constant, up to InvalidURL at 71.
    */
   public static final int NoDBConn=46;
   public static final int AbsoluteURLRequired=47;
   public static final int OutputStreamAfterWriter=48;
   public static final int WriterAfterOutputStream=49;
   public static final int InputStreamAfterReader=50;
   public static final int ReaderAfterInputStream=51;
   public static final int AfterCommit=52;
   public static final int AfterOutput=53;
   public static final int MultipleResultsDSE=54;
   public static final int NotDateHeader=55;
   public static final int NotIntegerHeader=56;
   public static final int AttributeHasValue=57;
   public static final int QueryParamError=58;
   public static final int DelegatePageLoad=59;
   public static final int NoContextPath=60;
   public static final int ResourceNotFoundInJarDispatching=61;
   public static final int ClassNotFoundInJarDispatching=62;
   public static final int ResourceNotFoundInWarDispatching=63;
   public static final int ClassNotFoundInWarDispatching=64;
   public static final int ErrorWhileForward=65;
   public static final int ErrorWhileInclude=66;
   public static final int LockResourceFailed=67;
   public static final int LockResourceException=68;
   public static final int RequestDispatcherNull=69;
   public static final int LocationNull=70;
   /**
    * Highest ID in use; a new constant placed after it would take 72 to keep the sequence
    * unbroken.
    */
   public static final int InvalidURL=71;

   /**
    * Resource bundle.
    */
   private static AgoRsrcMgr m_IC;

   /**
    * Access the string resource by ID.  The ID will be converted
    * to NLS specific resource using the named bundle.
    * @param id Message/Label ID.
    * @return NLS specific Message or Label.
    */
   public static String getString(int id) {
      // Goes through getIC, so the first lookup also creates the resource manager. The ID is
      // passed through unchanged; for example, getString(NoDBConn) asks for entry 46.
      return getIC().getString(id);
   }
   
    /**
     * Retrieve the globally used message resource bundle.
     * @return message resource bundle for this resource area.
     */
   public static AgoRsrcMgr getIC() {
      // Created on the first call and kept in m_IC, so every later call returns the same manager.
      if (null == m_IC) {
         m_IC = new AgoRsrcMgr("com/syrorio/srv/agents/", "AgentsRsrc%1.123");
      }

      return m_IC;
   }
}
