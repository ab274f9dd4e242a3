package com.syrorio.srv.busobj;

/** <P>
 *  Used internally to iterate through a table of data
 *    and run the specified agent for each row.
 */
public interface AgiDataRunner {
   /** Run the donebefore part of the agent.
    * <P>
    *  @param e The {@link AgoBusinessObjectEvent}.
    */
   void runBefore(final AgoBusinessObjectEvent e);

   /** Run the data part of the agent. For each row in the table, the code
    *    in this portion of the agent is executed.
    * <P>
    *  @param e The {@link AgoBusinessObjectEvent}.
    */
   void runData(final AgoBusinessObjectEvent e);

   /** Run the doneafter part of the agent.
    * <P>
    *  @param e The {@link AgoBusinessObjectEvent}.
    */
   void runAfter(final AgoBusinessObjectEvent e);

   /** Used internally to stop processing of the agent since it is
    *    cancelled.
    * <P>
    *  @return {@link boolean} - <code>true</code> if currently cancelled and
    *    <code>false</code> otherwise.
    */
   boolean isAgentCancelled();

   /** Cancel the agent.
    */
   void cancelAgent();

   /** Turn off cancellation of the agent.
    */
   void uncancelAgent();
}
