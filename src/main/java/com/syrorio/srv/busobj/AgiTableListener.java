package com.syrorio.srv.busobj;

/** Interface implemented to implement a database
 *  table listener. One listener may be used to monitor one table.
 * <br>
 */
public interface AgiTableListener {
  /** Called before work is done on table.<br>
   * @param that Reference to {@link AgoTableEvent} containing listener
   *    context.
   */
  void beforeTableChange(AgoTableEvent that);

   /** Called when a row has been inserted into the table.<br>
   * @param that Reference to {@link AgoRowInsertEvent}.
   */
  void rowInserted(AgoRowInsertEvent that);

  /**  Called when a row has been modified in the table.
   * @param that Reference to {@link AgoRowModifyEvent}.
   */
  void rowModified(AgoRowModifyEvent that);

  /** Called when a row has been deleted from the table.
   * @param that Reference to {@link AgoRowDeleteEvent}.
   */
  void rowDeleted(AgoRowDeleteEvent that);

  /** Called when all table work has been completed.
   * @param that Reference to {@link AgoTableEvent}.
   */
  void afterTableChange(AgoTableEvent that);

   /** Called when there has been an exception and the transaction has been aborted.
    *    By implementing this method, it is up to the listener to determine how
    *    to restore the table properly.
  * @param  that A {@link AgoTransactionAbortEvent}.
  */
  void aborted(AgoTransactionAbortEvent that);
}
