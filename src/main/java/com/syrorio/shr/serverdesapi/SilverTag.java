/*
 * Defines the string vocabulary for tags. It covers a substitution delimiter, tag names for
 * actions, fields, presentations and loops, and the dot-prefixed suffixes that pick a subtype of
 * each. Three tag names are paired with precomputed lengths, which are derived from the name
 * strings so they stay in step if a name changes. The class holds only constants.
 */
package com.syrorio.shr.serverdesapi;

public class SilverTag {

	//substitution delimiter
	public static final String SILVER_SUBST_DELIMITER  =           "&Ag;";

	//Component types
	public static final String TAG_NAME_ACTION         =           "Action";


	/**
	 * The action names below are plain words, without the leading dot used by the field,
	 * presentation and loop suffixes.
	 */
	public static final String TAG_NAME_IACTION        =           "IAction";
	public static final String ACTION_NAME_NEXT        =           "Next";
	public static final String ACTION_NAME_FIRST       =           "First";
	public static final String ACTION_NAME_LAST        =           "Last";
	public static final String ACTION_NAME_PREV        =           "Previous";

	public static final String TAG_NAME_FIELD          =           "Field";
	/**
	 * Evaluates to 5, the length of "Field".
	 */
	public static final int    TAG_NAME_FIELD_LENGTH   =           TAG_NAME_FIELD.length();


	//Field types
	public static final String FIELD_LABEL             =           "";
	/**
	 * Each non-empty field type suffix begins with a dot.
	 */
	public static final String FIELD_TEXT              =           ".Text";
	public static final String FIELD_PASSWORD          =           ".Password";
	public static final String FIELD_RICHTEXT          =           ".RichText";

	public static final String TAG_NAME_PRESENTATION   =           "Presentation";
	/**
	 * Evaluates to 12, the length of "Presentation".
	 */
	public static final int    TAG_NAME_PRESENTATION_LENGTH = TAG_NAME_PRESENTATION.length();
	public static final String PRESENTATION_NORMAL     =           "";
	public static final String PRESENTATION_INLINE     =           ".Inline";
	public static final String PRESENTATION_ARCHIVE    =           ".Archive";
	public static final String PRESENTATION_HTML       =           ".Html";
	public static final String PRESENTATION_PARAM      =           ".Param";

	public static final String DEF_PRES_PARAM_NAME     =           "pres-name";
	public static final String PRES_HTML_PREFIX        =            ".html."; // prefix for the html tag name (the presentation name is the suffix)
	// These are case sensitive!
	public static final String PRESENTATION_WIDTH      =           "width=";
	public static final String PRESENTATION_HEIGHT     =           "height=";
	public static final String PRESENTATION_ALIGN      =           "align=";

	public static final String TAG_NAME_LOOP           =           "Loop";
	/**
	 * Evaluates to 4, the length of "Loop".
	 */
	public static final int    TAG_NAME_LOOP_LENGTH    =           TAG_NAME_LOOP.length();
	/**
	 * The start and end markers use the same dot-suffix form as the other subtypes.
	 */
	public static final String LOOP_START              =           ".Start";
	public static final String LOOP_END                =           ".End";
}
