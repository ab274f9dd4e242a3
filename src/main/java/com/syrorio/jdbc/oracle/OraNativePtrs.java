package com.syrorio.jdbc.oracle;

/**
 * Holds a native Oracle connection pointer.
 */
final class OraNativePtrs {
//
// Variables
//
    protected int m_conn;

//
// Constructors
//
    public OraNativePtrs(int ociEnv)
    {
        // The argument is stored as given, with no check.
        m_conn = ociEnv;
    }
}
