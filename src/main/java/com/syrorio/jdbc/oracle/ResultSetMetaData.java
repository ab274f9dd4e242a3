package com.syrorio.jdbc.oracle;

import java.sql.SQLException;
import java.sql.Types;

/**
 * Implements a JDBC ResultSetMetaData object.
 * 
 *
 */
public final class  ResultSetMetaData
		implements java.sql.ResultSetMetaData, com.syrorio.jdbc.jutil.Jdbc4Wrapper	
{
	/*
	 * Pointer to the OraCursor object for this Statement object
	 */	
	private OraCursor cursor; 


	/**
	 * Constructor - called from ResultSet class
	 */
	public ResultSetMetaData(OraCursor oc)
	{
		// Every answer here is read from this cursor, so it reflects the cursor's current column
		// layout.
		cursor = oc;
	}


	private void throwNotImplemented () throws SQLException
	{
		// Every method that calls this always throws; the return after each such call is never
		// reached.
		throw new SQLException(OracleRsrc.getString(12));
	}


	/* Map from Column Number (passed in to the driver, assumed to 
	 * start with 1) to Column Offset (which maps to the internal variables).
	 */
	private int mapColumnNumber(int n) throws SQLException
	{
		// Maps JDBC's 1-based column number to the cursor's 0-based offset. With 3 columns, 1 maps
		// to 0 and 3 maps to 2, while 0 and 4 throw.
		if (n <= cursor.m_outcnt && n > 0) return n-1;
		throw new SQLException(OracleRsrc.getString(15));
	}


	/**
	 * What's the number of columns in the ResultSet?
	 *
	 * This is a trivial function for Oracle - simply return the output
	 * count.
	 */
	public final int getColumnCount() throws SQLException
	{
		// Read live from the cursor, so it tracks the last describe.
		return cursor.m_outcnt;	
	}


	/**
	 * Can the columns in the result set be auto incremented? 
	 * Always false for Oracle.
	 */ 	
	public final boolean isAutoIncrement(int column) throws SQLException
	{
		return false;
	}

	/**
	 * Does a column's case matter? 
	 * Throws a not implemented exception for Oracle.
	 */	
	public final boolean isCaseSensitive(int column) throws SQLException
	{
		throwNotImplemented();

		return false;
	}        

	/**
	 * Is the column a cash value?
	 * Throws a not implemented exception for Oracle.
	 */	
	public final boolean isCurrency(int column) throws SQLException
	{
		throwNotImplemented();

		return false;
	}            

	/**
	 * Can you use a column in a where clause? 
	 * Throws a not implemented exception for Oracle.
	 */	
	public final boolean isSearchable(int column) throws SQLException
	{
		throwNotImplemented();

		return false;
	}        

	/**
	 * Is the column definitely not writable?
	 * Always false for Oracle.
	 */	
	public final boolean isReadOnly(int column) throws SQLException
	{
		return false;
	}        

	/**
	 * Is it possible for a write on the column to succeed? 
	 * Throws a not implemented exception for Oracle.
	 */	
	public final boolean isWritable(int column) throws SQLException
	{               
		throwNotImplemented();

		return false;
	}        

	/**
	 * Will a write on the column definitely succeed?
	 * Throws a not implemented exception for Oracle.
	 */	
	public final boolean isDefinitelyWritable(int column)
	   throws SQLException
	{
		throwNotImplemented();

		return false;
	}        

	/*  
	 * Nullability values.
	 */	  
        int columnNoNulls = 0;
        /**
         * These match the values of the interface constants with the same names, which these
         * fields hide within this class.
         */
        int columnNullable = 1;
        int columnNullableUnknown = 2;	
        
        
        /**
    	 * Get the nullability parameter
    	 */		 
	    public final int isNullable(int column) throws SQLException
        {
		    // The index is converted to 0-based without going through mapColumnNumber, so no range
		    // check happens here.
		    return cursor.getNullable(column-1);
	    }
	    
	    /*
	    * Has the column a signed number in it? 
	    * Throws a not implemented exception.
	    */		    
	    public final boolean isSigned(int column) throws SQLException
	    {
	        throwNotImplemented();

	    	return false;
        }            
	
        /**
         * What's the column's normal maximum width in chars?
         * Throws a not implemented exception.
         */	
        public final int getColumnDisplaySize(int column) throws SQLException
        {
        	throwNotImplemented();    
    
            return -1;
        }            
    
        /**
         * What's the suggested column title for use in printouts and 
         * displays? 
         *
         * Throws a not implemented exception.
         */	
        public final String getColumnLabel(int column) throws SQLException
        {
        	throwNotImplemented();    
    
            return "";
        }            
    
        /**
         * What's a column's name? 
         * This is a simple 1-1 mapping
         */
        public final String getColumnName(int n) throws SQLException
        {
    		// Only this method checks the range through mapColumnNumber before reaching the
    		// cursor.
    		return cursor.getName(mapColumnNumber(n));
        }
        
        /** 
         * What is a column's table's schema?
         * Throws a not implemented exception for Oracle.
         */	
        public final String getSchemaName(int column) throws SQLException
        {
        	throwNotImplemented();    
        
            return "";
        }             
        
        /**
         * What is a column's number of total digits?
         */
        public final int getPrecision(int column) throws SQLException
        {
    		    // The index is converted to 0-based without a range check, as in isNullable.
    		    return cursor.getPrecision(column-1);
        }        
        
        /**
         * What is a column's number of digits to the right of the
         * decimal point? 
         * Throws a not implemented exception for Oracle.
         */
        public final int getScale(int column) throws SQLException
        {
        	throwNotImplemented();
        
            return -1;
        }
    
        /**
         * What's a column's table?
         * Throws a not implemented exception for Oracle.
         */	
        public final String getTableName(int column) throws SQLException
        {
        	throwNotImplemented();
        
            return "";
        }
        
        /**
         * What is a column's table's catalog name?
         * Throws a not implemented exception for Oracle.
         */
        public final String getCatalogName(int column) throws SQLException
        {
        	throwNotImplemented();
        	
        	return "";
        }
            
        /* 
        * What is a column's SQL Type?
        */
        public final int getColumnType(int column) throws SQLException
        {
    		    // The 1-based column number is converted to 0-based, as in getPrecision
    		    // and isNullable.
    		    return cursor.getColumnType(column-1);
        }        
    
        
        /**
         * What is a column's SQL Type name?
         * 
         * Returns the JDBC type name for the column type reported by
         * getColumnType, or null if the type is not known.
         */ 
		public final String getColumnTypeName(int column)
		  throws SQLException
		{
			 // Get the column type
	    	 int   colType = getColumnType(column);
	    	 // It stays null for any type code the switch does not list.
	    	 String result = null;
	    	 
			 // Now determine the name based on the JDBC type
	    	 switch(colType)
		     {
			        // Return String Types 
				case Types.CHAR:
				   result = "CHAR";
				   break;
				case Types.LONGVARCHAR:
				   result = "LONGVARCHAR";
				   break;
				case Types.VARCHAR:
				   result = "VARCHAR";
				   break;

			       // Return Date and related Types 
				case Types.DATE: 
				   result = "DATE";
   			       break;
			        
				case Types.TIME: 
   			       result = "TIME";
   			       break;
      
				case Types.TIMESTAMP: 
				   result = "TIMESTAMP";
				   break;

			       // Binary types. 
				case Types.BINARY:     
				   result = "BINARY";
				   break;
				case Types.VARBINARY:
				   result = "VARBINARY";
				   break;
				case Types.LONGVARBINARY:
				   result = "LONGVARBINARY";
				   break;

                    // Set Numeric types
	            case Types.BIT:
	               result = "BIT";
	               break;
	               
	            case Types.TINYINT:
	               result = "TINYINT";
	               break;
			        
	            case Types.BIGINT:
	               result = "BIGINT";
	               break;
			        
				case Types.INTEGER:
				   result = "INTEGER";
   			       break;
			        
				case Types.SMALLINT:
				   result = "SMALLINT";
				   break;
				
				case Types.FLOAT: 
				   result = "FLOAT";
				   break;
                 			        
				case Types.REAL: 
				   result = "REAL";
				   break;
				
				case Types.DOUBLE: 
				   result = "DOUBLE";
				   break;
				
				case Types.NUMERIC: 
				   result = "NUMERIC";
				   break;
				   
				case Types.DECIMAL: 
				   result = "DECIMAL";
				   break;
				   
				// OTHER has a name here, so columns reported as OTHER do not return null.
				case Types.OTHER:
				   result = "OTHER";
				   break;

				// Unknown case,
				default:
   			       break;

		     } // End of column types select statement
		     
		     // Return the result.   
		     return result;
		}          	

        /**
         * What is the Java class name for the column?
         * Always null.
         */
        public String getColumnClassName(int column) throws SQLException
        {
            // Every column reports null, whatever its type.
            return null;
        }
    	
}
