/*
 * Holds a read and a write access-rights expression, each as source text, a short key cut to
 * ResourceAccessRights.SHORTKEYMAX characters, a serialized parse tree in a byte stream, and the
 * ID of its AgAccessRights row. The two expression setters parse the text first and then derive
 * the short key and the bytes from it. insertWebbaseSecurity writes one row for each non-empty
 * expression and stores the generated IDs back on the object. updateWebbaseSecurity rewrites one
 * row chosen by "Read" or "Write" from the bytes already held, and deleteWebbaseSecurity removes a
 * row by ID. The loading constructor does the reverse of insert, rebuilding text and bytes from
 * rows fetched by ID.
 */
package com.syrorio.srv.dbutil;

import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class WebbaseInfoAccessRights {
	/**
	 * IDs start at 0; the loading constructor treats 0 or below as "no record" and skips that
	 * query.
	 */
	protected int         ReadAccessID = 0;
	protected int         WriteAccessID = 0;
	/**
	 * Text fields stay null until a setter or the loading constructor fills them; insert and
	 * update read null or empty text as "no expression" for that side.
	 */
	protected String ReadExpression = null;
  protected String WriteExpressionShort = null;
	protected String ReadExpressionShort = null;
	protected String WriteExpression = null;
	/**
	 * Each stream holds the serialized tree that becomes the AccessExpression column; insert and
	 * update pass it to setBinaryStream with available() as the length.
	 */
	protected ByteBufferInputStream ReadExpressionBytes = null;
	protected ByteBufferInputStream WriteExpressionBytes = null;
	
	
	//Insert a new access-rights record, obtain ID for it. 
	private static final String s_INSERT_ACCESS_RIGHTS = "INSERT INTO AgAccessRights (AccessShortKey, AccessExpression) VALUES (?, ?)";
	private static final String s_SELECT_INSERTED_ACCESS_RIGHTS = "SELECT max(AccessRightsID) from AgAccessRights";
    	  	
	//update an access rights record (by ID) with a new expression
	private static final String s_UPDATE_ACCESS_RIGHTS = "UPDATE AgAccessRights SET AccessShortKey = ?,AccessExpression = ? WHERE AccessRightsID = ?";
	
	//delete an access rights record by ID
	private static final String s_DELETE_ACCESS_RIGHTS = "DELETE FROM AgAccessRights WHERE AccessRightsID = ?";
	
	//retrieve a read/write access record by ID
	private static final String s_QUERY_ACCESS_RIGHTS = "SELECT  AccessExpression FROM AgAccessRights WHERE AccessRightsID = ?";

	/**
	 * Every ID is 0 and every expression field is null until the setters are called.
	 */
	public WebbaseInfoAccessRights() {
		     super();  
	}//WebbaseInfoAccessRights
	
	/**
	 * getReadAccessID
	 */
	public int getReadAccessID() { return ReadAccessID; }
	
	/**
	 * getWriteAccessID
	 */
	public int getWriteAccessID() { return WriteAccessID; }
		
	/**
	 * getReadExpression
	 */
	public String getReadExpression() { return ReadExpression ; }
	
	/**
	 * getWriteExpression
	 */
	public String getWriteExpression() { return WriteExpression; }

/**
	 * getReadExpressionShort
	 */
	public String getReadExpressionShort() { return ReadExpressionShort; }
	
	/**
	 * getWriteExpressionShort
	 */
	public String getWriteExpressionShort() { return WriteExpressionShort; }
	
	/**
	 * getReadExpressionBytes
	 */
	public ByteBufferInputStream getReadExpressionBytes() { return ReadExpressionBytes; }
	
	/**
	 * getWriteExpressionBytes
	 */
	public ByteBufferInputStream getWriteExpressionBytes() { return WriteExpressionBytes; }

	
	/**
	 * setReadAccessID
	 */
	public void setReadAccessID(int read) { ReadAccessID = read; }
	
	/**
	 * setWriteAccessID
	 */
	public void setWriteAccessID(int write) { WriteAccessID = write; }
		
	/**
	 * setReadExpression (String)
	 */
	public void setReadExpression(String re) throws IOException, AgoException {
		// Null or empty input leaves every read field as it was rather than clearing it.
		if (null != re  && re.length() > 0)
		{
			// Parsing comes first, so if it throws AgoException every read field keeps its old value.
			TreeExpression exprTree = ExpressionParser.fromString( re, null, 0, null );
			// If SHORTKEYMAX were 10, a 25-character expression would keep its first 10 characters
			// as the short key, while shorter text is used whole.
			ReadExpression = re;
			if (re.length() > ResourceAccessRights.SHORTKEYMAX)
		  	 ReadExpressionShort = re.substring(0, ResourceAccessRights.SHORTKEYMAX);
		  else
		  	 ReadExpressionShort = re;
  	 
			// The tree parsed above supplies the bytes.
		  
		  setReadExpressionBytes(new ByteBufferInputStream(new AgByteBuffer(exprTree.toByteArray())));
		}
	} //setReadExpression
	
	/**
	 * setWriteExpression (String)
	 */
	public void setWriteExpression(String we) throws IOException, AgoException {
		if (null != we && we.length() > 0)
		{
		  // Parsing happens before any assignment, so an AgoException leaves all write fields
		  // unchanged.
		  TreeExpression exprTree = ExpressionParser.fromString( we, null, 0, null );
		  WriteExpression = we;

		  if (we.length() > ResourceAccessRights.SHORTKEYMAX)
		  	WriteExpressionShort = we.substring(0, ResourceAccessRights.SHORTKEYMAX);
		  else
		  	WriteExpressionShort = we;
		  
		  // The new stream replaces any earlier one, so after this call the bytes always match the
		  // text just set.
		  setWriteExpressionBytes(new ByteBufferInputStream(new AgByteBuffer(exprTree.toByteArray())));
		}
	} //setWriteExpression
	
	/**
	 * setReadExpressionBytes
	 */
	public void setReadExpressionBytes(ByteBufferInputStream reb) { ReadExpressionBytes =reb; }
	
	/**
	 * setWriteExpressionBytes
	 */
	public void setWriteExpressionBytes(ByteBufferInputStream web) { WriteExpressionBytes=web; }

  /**
   * insertWebbaseSecurity -- add a record for ag IS security.
   * @param dbConn (AgConnection)
   * @param war WebbaseInfoAccessRights structure containing the property data to be stored
   * @return Returns true if insert succeeds, otherwise false.
   */
  public static boolean insertWebbaseSecurity( AgConnection dbConn, WebbaseInfoAccessRights war ) 
  throws SQLException, IOException, AgoException {
  	
  	PreparedStatement dbstmt = null;
  	TreeExpression   exprTree = null;
  	InputStream in = null;
  	
    try {

	  	// RETURN_GENERATED_KEYS lets getGeneratedKeys hand back the new AccessRightsID right after
	  	// each insert.
	  	dbstmt = dbConn.prepareStatement( s_INSERT_ACCESS_RIGHTS, Statement.RETURN_GENERATED_KEYS );
	  	
	  	try {
				//Add a read expression if it exists
				if ((null != war.getReadExpression()) && (war.getReadExpression().length() > 0)) {
			
					// Column 1 takes the truncated short key and column 2 the serialized tree.
					dbstmt.setString(1, war.getReadExpressionShort());
				
					//If expression bytes is null, get the tree representation.
					if (null == war.getReadExpressionBytes()) {
						// Bytes are rebuilt from the text only when no stream is present; an
						// existing stream is stored as it is.
						exprTree = ExpressionParser.fromString( war.getReadExpression(), null, 0, null);
						war.setReadExpressionBytes( new ByteBufferInputStream(new AgByteBuffer(exprTree.toByteArray())));
					}
					else
						in = war.getReadExpressionBytes();
						
					// available() on the buffered stream supplies the length, so everything still
					// unread in the buffer is written.
					dbstmt.setBinaryStream(2, war.getReadExpressionBytes(), war.getReadExpressionBytes().available() );
		
					// Any row count other than 1 ends with false; the finally block still closes
					// the statement.
					if (1 != dbstmt.executeUpdate())
						return false;		 		
			 
					//Get the read AccessRightsID we just inserted
					ResultSet rs = dbstmt.getGeneratedKeys();
					if (!rs.next()) { return false; }
					war.setReadAccessID(rs.getInt(1));
					// Nulling the statement tells the write branch to prepare a new one and stops
					// the finally block from closing it a second time.
					dbstmt.close();
					dbstmt = null;
				}
							
				//Add a write expression if it exists
				if ((null != war.getWriteExpression()) && (war.getWriteExpression().length() > 0)) {

					//The insert statement was released after the read expression was stored
					if (null == dbstmt) { dbstmt = dbConn.prepareStatement( s_INSERT_ACCESS_RIGHTS, Statement.RETURN_GENERATED_KEYS ); }

					// The write row uses the same insert SQL with its own short key and bytes.
					dbstmt.setString(1, war.getWriteExpressionShort());
				
					if (null == war.getWriteExpressionBytes()) {
						exprTree = ExpressionParser.fromString( war.getWriteExpression(), null, 0, null);
						war.setWriteExpressionBytes(new ByteBufferInputStream(new AgByteBuffer(exprTree.toByteArray())));
					}
					else
						in = war.getWriteExpressionBytes();
				
					dbstmt.setBinaryStream(2, war.getWriteExpressionBytes(),war.getWriteExpressionBytes().available());
		
					// If the write insert fails here, the read row added above stays in the table
					// and war keeps its read ID; the result is just false.
					if (1 != dbstmt.executeUpdate())
						return false;
			
					//Get the Write AccessRightsID we just inserted
					ResultSet rs = dbstmt.getGeneratedKeys();
					if (rs.next())
						war.setWriteAccessID(rs.getInt(1));
					else { return false; }			
				}		
				else {
					// This only closes the statement prepared at the top when no read expression
					// was stored either.
					if (null != dbstmt) { dbstmt.close(); dbstmt = null; }
				}
				
				// True is returned even when neither expression existed and nothing was inserted.
				return true;
			}	
  	 	catch( SQLException x ) { 
  	 		// These inner handlers log and rethrow, and the outer handlers log the same SQL or
  	 		// expression error again; notifyError is called once.
  	 		if (dbConn != null) { dbConn.notifyError(x); }
  	 		TableHelper.handleSQLException( "WebbaseInfoAccessRights::insertWebbaseSecurity com.syrorio.srv.sql Exception:", x );
 				System.out.println("WebbaseInfoAccessRights::insertWebbaseSecurity failed - com.syrorio.srv.sql  Exception:" + x.getMessage());	      
  	 		throw x;
  	 	}
  	 	catch( AgoException a ) { 
  	 		TableHelper.xTrace("** WebbaseInfoAccessRights: Error processing expression -" + a.getMessage());
 				System.out.println("WebbaseInfoAccessRights::insertWebbaseSecurity failed - AgoException:" + a.getMessage());	      
  	 		throw a;
  	 	}
  	 	catch( Exception e) { 
  	 		// An exception rethrown here is caught by the outer catch of Exception and turned into
  	 		// a false result.
  	 		System.out.println("WebbaseInfoAccessRights::insertWebbaseSecurity failed - Exception:" + e.getMessage() + e.toString());	      
  	 		throw e;
  	 	}
  	 	finally {
  	 		if( dbstmt != null ) {dbstmt.close(); }
  	 	}
		}
		catch( SQLException x ) { 
  	 		TableHelper.handleSQLException( "WebbaseInfoAccessRights::insertWebbaseSecurity com.syrorio.srv.sql Exception:", x );
 				System.out.println("WebbaseInfoAccessRights::insertWebbaseSecurity failed - com.syrorio.srv.sql  Exception:" + x.getMessage());	      
  	 		throw x;
  	 	}
  	 	catch( AgoException a ) { 
  	 		TableHelper.xTrace("** WebbaseInfoAccessRights: Error processing expression -" + a.getMessage());
 				System.out.println("WebbaseInfoAccessRights::insertWebbaseSecurity failed - AgoException:" + a.getMessage());	      
  	 		throw a;
  	 	}
  	 	catch( Exception e) { 
  	 		// Failures other than SQL and expression errors, such as an IOException from
  	 		// available(), end as false instead of propagating.
  	 		System.out.println("WebbaseInfoAccessRights::insertWebbaseSecurity failed - Exception:" + e.getMessage());	      
  	 		return false;
  	 	}
  }
  
  /**
   * type must equal "Read" or "Write" exactly, case included; any other value returns false, and
   * the stored bytes are written as held, without re-parsing the text.
   */
  public static boolean updateWebbaseSecurity( AgConnection dbConn, WebbaseInfoAccessRights war, String type)
	  throws SQLException, IOException, java.lang.Exception {
	
	PreparedStatement dbstmt = null;
	InputStream in = null;
	int rc = 0;
		
	try {
	  try {	
	    if ("Read".equals(type)) {
				//update an existing read expression
				dbstmt = dbConn.prepareStatement( s_UPDATE_ACCESS_RIGHTS );
					
				// The Read branch prepares its statement before this check, so on an early false
				// the finally block closes it; the Write branch checks first.
				if ((null == war.getReadExpression()) || (war.getReadExpression().length() <= 0)) { return false; }
			
				dbstmt.setString(1, war.getReadExpressionShort());	

				in = war.getReadExpressionBytes();
				
				dbstmt.setBinaryStream(2, in,in.available());
				// The row is chosen by the held read ID, and the result is true only if exactly
				// one row changed.
				dbstmt.setInt(3, war.getReadAccessID());
				if (1 == dbstmt.executeUpdate() )
					return true;		 		
			}
			else if ("Write".equals(type)) {
				//update an existing write expression
				if ((null == war.getWriteExpression()) || (war.getWriteExpression().length() <= 0)) {return false;}
				dbstmt = dbConn.prepareStatement( s_UPDATE_ACCESS_RIGHTS );
				dbstmt.setString(1, war.getWriteExpressionShort());	
				in = war.getWriteExpressionBytes();
				dbstmt.setBinaryStream(2, in,in.available());

				dbstmt.setInt( 3, war.getWriteAccessID() );
			
				// rc captures the row count only for this comparison.
				if (1 == (rc = dbstmt.executeUpdate() ))
					return true;		
			}
			else {
				return false;
			}
			// Reached when the update changed a number of rows other than one.
			return false;
	  	}		
	    catch( SQLException x ) { 
	    	if (dbConn != null) { dbConn.notifyError(x); }
	    	System.out.println("WebbaseAccessRights::" + type + " update com.syrorio.srv.sql Exception: " + x.getMessage() );
	    	TableHelper.handleSQLException( "WebbaseInfoAccessRights::insertWebbaseSecurity com.syrorio.srv.sql Exception:", x );
	      throw x;
	    }
	    catch (IOException ioX) {
	    	System.out.println("WebbaseInfoAccessRights - IO Exception: " + ioX.getMessage());
			TableHelper.xTrace("** IOException in insertWebbase " + ioX.getMessage());
			throw ioX;
	    }
	    catch (Exception e) {
	    	System.out.println("WebbaseInfoAccessRights - Exception: " + e.getMessage());
	    	throw e;
	    }
	    finally {
	    	if (null != dbstmt) { dbstmt.close(); }
	  	}
	}
	catch( SQLException x ) { 
	  	System.out.println("WebbaseAccessRights::" + type + " update com.syrorio.srv.sql Exception: " + x.getMessage() );
        TableHelper.handleSQLException( "WebbaseInfoAccessRights::insertWebbaseSecurity com.syrorio.srv.sql Exception:", x );
        throw x;
	}
	catch( IOException ioX ) {
        TableHelper.xTrace("** IOException in insertWebbase " + ioX.getMessage());
        throw ioX;
  	}  
   }
  
  /**
   * False covers both "not exactly one row deleted" and an SQLException that was reported through
   * notifyError and handleSQLException.
   */
  public static boolean deleteWebbaseSecurity( AgConnection dbConn, int accessID) throws SQLException {
  	
	  PreparedStatement dbstmt = null;
	  InputStream in = null;
	
	  try {
		  // Preparing outside the inner try means the finally at the close only runs once a
		  // statement exists.
		  dbstmt = dbConn.prepareStatement( s_DELETE_ACCESS_RIGHTS );
		  
		  try {
		
		  	dbstmt.setInt( 1, accessID );
			
		  	if (1 == dbstmt.executeUpdate())
		  		return true;
			
		  	return false;
		  }
		  finally {
		  	dbstmt.close();
		  }
	  }
	  catch (SQLException x) {
		if (dbConn != null) { dbConn.notifyError(x); }
	 	TableHelper.handleSQLException( "WebbaseInfoAccessRights::deleteWebbaseSecurity com.syrorio.srv.sql Exception:", x );
		return false; //didn't delete anything
	  }

	}  
  /**
   * IDs are stored as given even when no row is found; text is rebuilt from the stored tree, not
   * from AccessShortKey, so the short-key fields stay null.
   */
  public WebbaseInfoAccessRights(AgConnection dbConn, int read, int write) throws SQLException, IOException
  {
  	//  Allocate local data fields.
  	PreparedStatement dbstmt = null;
  	ResultSet rs = null;                  
    byte[] ExprByteArray;
    InputStream in=null;

    ReadAccessID  = read;
    WriteAccessID = write;
    
    try {
    	// A read ID of 0 or below skips the query, leaving the read text and bytes null.
    	if (read > 0) {
    		dbstmt = dbConn.prepareStatement(s_QUERY_ACCESS_RIGHTS);
    		
    		dbstmt.setInt(1, read);
			
    		rs = dbstmt.executeQuery();
			
    		if( rs.next() )
    		{
    			in = rs.getBinaryStream(1);
    			
    			// The whole stored expression is read, whatever its length.
    			ExprByteArray = in.readAllBytes();
    			in.close();
    			// One byte array feeds both the stream kept for later updates and the tree decoded
    			// into the text.
    			ReadExpressionBytes = new ByteBufferInputStream(new AgByteBuffer(ExprByteArray));	
    			TreeExpression exprTree = TreeExpression.fromByteArray(ExprByteArray);	
    			ReadExpression = exprTree.expressionToSyntax();
		
    		}
    		else
    			TableHelper.xTrace("Security Internal Error: no access-rights record found for read key: " + read);
			
    		// The read query's result set and statement are released here so the write branch can
    		// reuse both variables.
    		if( null != rs ) { rs.close(); }
    			rs = null;
    			dbstmt.close();
    			dbstmt = null;
    	}
    		
    	if (write > 0) {	
    		dbstmt = dbConn.prepareStatement(s_QUERY_ACCESS_RIGHTS);
			dbstmt.setInt(1, write);
			rs = dbstmt.executeQuery();
			if( rs.next() )
			{
				in = rs.getBinaryStream(1);
				ExprByteArray = in.readAllBytes();
				in.close();
				WriteExpressionBytes = new ByteBufferInputStream(new AgByteBuffer(ExprByteArray));	
		
				TreeExpression exprTree = TreeExpression.fromByteArray(ExprByteArray);	
				WriteExpression = exprTree.expressionToSyntax();
			}
			else
			{
				TableHelper.xTrace("Security Internal Error: no access-rights record found for write key: " + write);
			}
    	}
    	// Closes whatever the write branch left open; when write is 0 or below both variables are
    	// already null.
    	if( null != rs ) { rs.close(); }
    	rs = null;
    	
    	if( null != dbstmt ) { dbstmt.close(); }
    	dbstmt = null;
		
    }
     catch( SQLException x ) { 
     	if (dbConn != null) { dbConn.notifyError(x); }
     	System.out.println("WebbaseInfoAccessRights - com.syrorio.srv.sql exception: " + x.getMessage());
		if( null != rs )       { rs.close(); }
		if( null != dbstmt )   { dbstmt.close(); }
		// This handler does not rethrow itself, so construction ends with whatever fields were
		// filled before the failure unless handleSQLException throws.
		TableHelper.handleSQLException( "AmbryAccessChecker::readAccessPermitted (" + ReadAccessID + ")", x ); 
    }
    catch( Exception e ) 
    {
    	// Other failures, such as IOException from the stream or an expression that fails to parse,
    	// are passed to the caller as an IOException.
    	System.out.println("WebbaseInfoAccessRights - Exception: " + e.getMessage());
    	if( null != rs )       { rs.close(); }
    	if( null != dbstmt )   { dbstmt.close(); }
    	// The original exception is kept as the cause of the IOException.
    	throw new IOException("WebbaseInfoAccessRights - " + e.toString(), e);
    }
    
  }
  
}
