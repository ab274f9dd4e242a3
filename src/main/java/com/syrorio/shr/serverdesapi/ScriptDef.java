/*
 * Defines string constants that name table row actions (moving to the next, previous, first or
 * last row, and creating, deleting or publishing a row) plus saving data; the class has no
 * behavior.
 */
package com.syrorio.shr.serverdesapi;

public class ScriptDef {

	// Action table state and row movement constants
	public static final String ACTION_NEXTROW     = "NextRow";
	public static final String ACTION_PREVROW     = "PreviousRow";
	public static final String ACTION_FIRSTROW    = "FirstRow";
	public static final String ACTION_LASTROW     = "LastRow";
	public static final String ACTION_NEWROW      = "NewRow";
	public static final String ACTION_DELETEROW   = "DeleteRow";
	public static final String ACTION_PUBLISHROW  = "PublishRow";
	public static final String ACTION_SAVEDATA    = "SaveData";


}
