package com.syrorio.srv.busobj;

/**
 * Used by Server to initialize AgaDatas automatically. 
 * <P>
 * 
 */
public interface AgiInitDatas {
   /** Initializes all the data stores in this business object event.<P>
    * @param that The {@link AgoBusinessObjectEvent}.
    */
   void ag_initDataStores( AgoBusinessObjectEvent that) throws java.lang.Exception;
}
