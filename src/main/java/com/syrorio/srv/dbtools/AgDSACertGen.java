/*
 * Declares an empty public class with no fields or methods.
 */
package com.syrorio.srv.dbtools;

public class AgDSACertGen {
}
