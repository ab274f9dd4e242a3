/*
 * Declares a MySQL-package subclass of db that adds no members of its own.
 */
package com.syrorio.srv.sql.MySQL;

import com.syrorio.srv.sql.db;

public class AgDB extends db
{
}
