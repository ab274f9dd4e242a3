/*
 * Dispatches a database query by integer ID with untyped input and result.
 */
package com.syrorio.db.api;

public interface AgiSqlQGenerator 
{
    public Object   queryDatabase(int qID, Object qData) ;
    
    public void     setSilverStreamDriver(boolean SilverStream) ;

}
