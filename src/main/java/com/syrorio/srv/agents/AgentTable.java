package com.syrorio.srv.agents;

import com.syrorio.srv.ambry.AmbryConnectionInputStream;
import com.syrorio.srv.ambry.AmbryWebbase;
import com.syrorio.srv.dbutil.AgentHelper;
import com.syrorio.srv.dbutil.ContentHelper;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Enumeration;

/**
 * Manages agent table, the table that contains the agents, which
 * are themselves expressed as a BLOB (InputStream)
 */
public class AgentTable {

   /**
    * This method will return all of the agent types present
    * in the agent table.
    * @param wb AmbryWebbase connection to the RDBMS
    *
    * @return
    * Enumeration containing all of the agent types, or null
    * on a database error
    */
   public static
   Enumeration
   enumerateAgentTypes( AmbryWebbase wb ) {
      // Each method gets a connection, delegates to AgentHelper and releases the connection in
      // finally. Errors become null, false or -1 and are not thrown.
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         return AgentHelper.enumerateAgentTypes( dbConn );
      } catch ( SQLException x ) {
         // The stack trace is printed only when the SQL debug level exceeds 3. Otherwise the
         // failure shows only as a null return.
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         // Release happens only if a connection was obtained.
         if (dbConn != null)
            wb.releaseConnection( dbConn );
      }
      return null;
   }
   /**
    * This method will return all of the agents present
    * in the agent table.
    * @param wb AmbryWebbase connection to the RDBMS
    *
    * @return
    * Enumeration containing all of the agents, or null
    * on a database error
    */
   public static
   Enumeration
   enumerateAgents( AmbryWebbase wb ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         return AgentHelper.enumerateAgents( dbConn );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      return null;
   }
   /**
    * This method will return all of the agents with a 
    * specific type from the agent table.
    * @param wb AmbryWebbase connection to the RDBMS
    * @param type The type of the agent to return.
    *
    * @return
    * Enumeration containing all of the agents, or null
    * on a database error
    */
   public static final
   Enumeration
   enumerateAgents( AmbryWebbase wb,
           String type ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         return AgentHelper.enumerateAgents( dbConn, type );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      return null;
   }

   /**
    * This method will lookup and return the agent id associated with
    * an agent name.  On a database error, -1 will be returned.
    * @param wb AmbryWebbase connection to the RDBMS
    * @param name the name of the agent to find.
    *
    * @return
    * This method returns an integer agent id.
    */
   public static
   int
   lookupAgentID( AmbryWebbase wb,
           String name ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         return AgentHelper.lookupAgentID( dbConn, name );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      // -1 is returned for a database error. A name that is not found gives whatever AgentHelper
      // returns.
      return -1;
   }

   /**
    * This method will return the agent meta data for the agent key
    * provided
    * @param wb AmbryWebbase connection to the RDBMS
    * @param name the name of the agent to retrieve.
    *
    * @return
    * This method returns an input stream for the meta data or null
    * if it could not be found.
    */
   public static
   InputStream
   getAgentMetaData( AmbryWebbase wb,
           String name ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         ContentHelper ch = AgentHelper.getAgentMetaData( dbConn, name );
         // A null helper means the agent was not found. The connection is released in finally and
         // null is returned.
         if (ch != null) {
            // the returned stream takes over the connection
            InputStream in = ch.getInputStream();
            // The connection is passed with wb to the wrapping stream, which is returned in place
            // of the raw one.
            ch.setInputStream(new AmbryConnectionInputStream(wb, dbConn,in));
            // Clearing dbConn keeps the finally from releasing a connection the returned stream
            // still wraps.
            dbConn = null;
            return ch.getInputStream();
         }
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         if (dbConn != null)
            wb.releaseConnection( dbConn );
      }
      return null;
   }

   /**
    * This method will return the agent meta data for the agent key
    * provided
    * @param wb AmbryWebbase connection to the RDBMS
    * @param id the unique identifier for the agent to retrieve.
    *
    * @return
    * This method returns an input stream for a specified agent key
    * or null if it could not be found.
    */
   public static
   InputStream
   getAgentMetaData( AmbryWebbase wb,
           int id ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         ContentHelper ch = AgentHelper.getAgentMetaData( dbConn, id );
         if (ch != null) {
            // the returned stream takes over the connection
            InputStream in = ch.getInputStream();
            // Same handover as the name lookup: the wrapping stream takes the connection.
            ch.setInputStream(new AmbryConnectionInputStream(wb, dbConn,in));
            // Must stay before the return, or the finally releases the connection under the
            // stream.
            dbConn = null;
            return ch.getInputStream();
         }
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         if (dbConn != null)
            wb.releaseConnection( dbConn );
      }
      return null;
   }

   /**
    * Check if a specific agent exists in the repository
    * @param wb AmbryWebbase connection to the RDBMS
    * @param agentID The unique identifier of the agent.
    *
    * @return
    * boolean value of true or false
    */
   public static
   boolean
   checkAgentExists( AmbryWebbase wb,
           int agentID ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         // A database error also yields false, so false does not prove that the agent is absent.
         return AgentHelper.checkAgentExists( dbConn, agentID );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      return false;
   }

   /**
    * Insert an agent into the repository
    * @param wb AmbryWebbase connection to the RDBMS
    * @param SID Security id of agent to insert
    * @param name name of agent to insert
    * @param type type of agent to insert
    * @param in input stream to retrieve contents of the agent from
    *
    * @return
    * boolean of true or false.
    * This method inserts the contents of the INputStream as an agent
    * with the specified SID, name and type
    */
   public static
   boolean
   insertAgent( AmbryWebbase wb,
           int SID,
           String name,
           String type,
           InputStream in ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         // in is not closed by this method. A failure reading it is reported as false, like a
         // database error.
         return AgentHelper.insertAgent( dbConn, SID, name, type, in );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } catch ( IOException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      return false;
   }

   /**
    * Insert an agent into the repository
    * @param wb AmbryWebbase connection to the RDBMS
    * @param SID Security id of agent to insert
    * @param in input stream to retrieve contents of the agent from
    *
    * @return
    * boolean of true or false.
    * This method inserts the contents of the INputStream as an agent
    * defining name and type in the md file.
    */
   public static
   boolean
   insertAgent( AmbryWebbase wb,
           int SID,
           InputStream in ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         // Name and type are taken from the stream content rather than from parameters.
         return AgentHelper.insertAgent( dbConn, SID, in );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } catch ( IOException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      return false;
   }

   /**
    * This method updates an agent in the agent repository
    * @param wb AmbryWebbase connection to the RDBMS
    * @param agentID The unique identifier of the agent.
    * @param type type of agent to insert
    * @param in input stream to retrieve contents of the agent from
    *
    * @return
    * This method returns the value true or false
    */
   public static
   boolean
   updateAgent( AmbryWebbase wb,
           int agentID,
           String type,
           InputStream in ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         return AgentHelper.updateAgent( dbConn, agentID, type, in );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } catch ( IOException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      return false;
   }

   /**
    * This method will update the agent meta data for the agent ID
    * provided
    * @param wb AmbryWebbase connection to the RDBMS
    * @param agentID The unique identifier of the agent.
    * @param mdata metadata in InputStream form
    *
    * @return
    * This method returns the value true or false.
    */
   public static
   boolean
   updateMetaData( AmbryWebbase wb,
           int agentID,
           InputStream mdata ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         return AgentHelper.updateMetaData( dbConn, agentID, mdata );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } catch ( IOException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
      return false;
   }

   /**
    * Delete an agent from the repository
    * @param wb AmbryWebbase connection to the RDBMS
    * @param id The unique identifier of the agent.
    *
    * @return
    * boolean value of true or false
    */
   public static
   boolean
   deleteAgent( AmbryWebbase wb,
           int id ) {
      AgConnection dbConn = null;
      try {
         dbConn = wb.getConnection();
         // There is no trailing return, because the catch returns on both paths.
         return AgentHelper.deleteAgent( dbConn, id );
      } catch ( SQLException x ) {
         if (AmbryWebbase.getSQLDebug() > 3 ) {
            x.printStackTrace();
         }
         // the delete counts as done if the agent is gone anyway
         if ( AgentHelper.checkAgentExists( dbConn, id ) ) {
            return false;
         } else {
            return true;
         }
      } finally {
         wb.releaseConnection( dbConn );
      }
   }
}
