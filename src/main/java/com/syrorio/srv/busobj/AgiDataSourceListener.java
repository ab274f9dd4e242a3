package com.syrorio.srv.busobj;

/**
 * Interface implemented by any BusinessObject that implements a ROWDATA data source.
 */
public interface AgiDataSourceListener {

    /**
     * Server invokes this method to generate the data source. This method must be 
     * <i>public void invokeQuery(AgoDataSourceEvent that) throws Exception</i>
     * in the implementation class.
     * @param e The event object for which this method is called.
     * @throws Exception if an error occurs.
     */
    public void invokeQuery(AgoDataSourceEvent e) throws Exception;
}
