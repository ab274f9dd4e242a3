/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.syrorio.srv.dbtools;

class ConvertNewMeta
{  
}
