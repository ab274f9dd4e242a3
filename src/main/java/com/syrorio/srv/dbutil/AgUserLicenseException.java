/*
 * Checked exception carrying a message for license generation and parsing failures.
 */
package com.syrorio.srv.dbutil;

public class AgUserLicenseException extends Exception {
    public AgUserLicenseException(String s) {
        super(s);
    }
}
