package com.syrorio.srv.dbutil;

import com.syrorio.db.api.DBNotSupportedException;
import com.syrorio.rt.util.AgByteBuffer;
import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.Assert;
import com.syrorio.rt.util.ByteBufferInputStream;
import com.syrorio.rt.util.MalformedMetaDataException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.sql.AgConnection;

import java.io.IOException;
import java.io.InputStream;
import java.sql.DatabaseMetaData;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Encapsulates access rights and translates them into Application Server format for
 * case of use.
 */
public class ResourceAccessRights
{
    /**
     * Parameters bind in this order: 1 short key, 2 byte-code stream, 3 access id.
     * updateResourceSecurity relies on that order.
     */
    private static final String s_UPDATE_ACCESS_RIGHTS =
        "UPDATE AgAccessRights SET AccessShortKey = ?,AccessExpression = ? WHERE AccessRightsID = ?";

    // Delete one access rights record
    private static final String s_DELETE_ACCESS_RIGHTS =
        "DELETE FROM AgAccessRights WHERE AccessRightsID = ?";

    // Select the expression of one access rights record
    private static final String s_QUERY_ACCESS_RIGHTS =
        "SELECT  AccessExpression FROM AgAccessRights WHERE AccessRightsID = ?";

    // Column names are DB specific
    //
    // Cache col names created & reused with use continual inserts
    private static final String upperColNames[] = {"ACCESSSHORTKEY",
                                                   "ACCESSEXPRESSION"};

    /**
     * Each array lists the short-key column first and the expression column second. This matches
     * the two "?" placeholders that insertResourceSecurity binds as parameters 1 and 2, so all
     * three arrays must keep the same order.
     */
    private static final String lowerColNames[] = {"accessshortkey",
                                                   "accessexpression"};

    private static final String mixedColNames[] = {"AccessShortKey",
                                                   "AccessExpression"};

    /**
     * Number of characters used to create the short access key.
     */
    public static int SHORTKEYMAX = 32;

    // Access rights types
    protected int    []m_accessID    = new int[5];

    /**
     * All per-type arrays hold five slots, indexed 0 to 4 (Read, Write, Protect, Select, Execute,
     * as listed by DEBUGDump). An iType outside that range throws ArrayIndexOutOfBoundsException
     * in every accessor.
     */
    protected String []m_expression = new String[5];

    /**
     * Holds the first SHORTKEYMAX characters of m_expression, or the whole expression if shorter.
     * Because it is a prefix, two expressions sharing their first characters get the same short
     * key.
     */
    protected String []m_expressionShort = new String[5];

    /**
     * m_expressionBytes and m_expressionByteArray hold the same information - the expression in byte code form.
     * m_expressionBytes holds it as a stream, m_expressionByteArray as the raw byte array.
     */
    protected ByteBufferInputStream []m_expressionBytes    = new ByteBufferInputStream[5];
    protected byte []m_expressionByteArray[] = new byte[5][];

    /**
     * Every access id starts at 0, which marks all five types as unrestricted.
     */
    public ResourceAccessRights()
    {
        setNull();
    } // ResourceAccessRights()

    public int getAccessID(int iType)
    {
        return m_accessID[iType];
    }

    public void setAccessID(int id, int iType)
    {
        m_accessID[iType] = id;
    }

    /**
     * Determine if given type has an access id - ie. it restricts in some way.
     *
     * @param type -  The access rights type bit mask.
     *
     * @return  true if given type has no access id and hence has no restrictions.
     */
    public boolean noAccessID(int type)
    {
        // Bit n of the mask selects type index n: 1 to 0, 2 to 1, 4 to 2, 8 to 3, 0x10 to 4. For
        // example, 0x05 checks indices 0 and 2 only. A mask of 0, or one with only higher bits
        // set, returns true.
        if ( (type & 1) != 0)
            if (getAccessID(0) != 0)
                return false;
        if ( (type & 2) != 0)
            if (getAccessID(1) != 0)
                return false;
        if ( (type & 4) != 0)
            if (getAccessID(2) != 0)
                return false;
        if ( (type & 8) != 0)
            if (getAccessID(3) != 0)
                return false;
        if ( (type & 0x10) != 0)
            if (getAccessID(4) != 0)
                return false;

        // All access id's settings are zero
        return true;
    }

    public String getExpression(int iType)
    {
        return m_expression[iType];
    }

    public void setExpression(String expr, int iType)
    {
        m_expression[iType] = expr;
    }

    // Provides shorter key for resource access expressions
    public String getExpressionShort(int iType)
    {
        return m_expressionShort[iType];
    }

    public void setExpressionShort(String expr, int iType)
    {
        m_expressionShort[iType] = expr;
    }


    public ByteBufferInputStream getExpressionBytes(int iType)
    {
        return m_expressionBytes[iType];
    } // getExpressionBytes()

    public void setExpressionBytes(ByteBufferInputStream bStream, int iType)
    {
        m_expressionBytes[iType] = bStream;
    }

    /**
     * Access the m_expressionByteArray array for the given type.
     *
     * @return byte[] - null if none set or byte code array.
     */
    public byte[] getExpressionByteArray(int iType)
    {
        return m_expressionByteArray[iType];
    }

    /**
     * Set the byte[] for the given access type.
     *
     * @param b - the byte code array or null if no access expression.
     */
    public void setExpressionByteArray(byte []b,int iType)
    {
        m_expressionByteArray[iType] =  b;
    }

    public void setExpression(String expr, byte[] exprBytes, int iType) throws IOException, 
    AgoException
    {
        setExpression(expr,exprBytes,null,iType);
    }
    
    /**
     * Processes the expression, converting the named (either fully qualified or short) fields in to the UUIDs.
     * 
     * @param expr Database expression
     * @param exprBytes the byte code of the expression, used only for the select type, or null to parse expr.
     * @param ac use for metadata access.
     * @param iType the access rights type.
     */
    public void setExpression(String expr, byte[] exprBytes, GetData ac, int iType) throws IOException, 
        AgoException
    {
        // A null or empty expr returns without touching any field, so earlier values for iType
        // remain.
        TreeExpression exprTree;

        // On the way in, break expression into tree and then
        // store this way.

        if (expr != null && expr.length() > 0)
        {
            // Only the Select type (3) uses caller-supplied byte code. For every other type
            // exprBytes is ignored and the string is parsed.
            if (exprBytes != null && exprBytes.length > 0 && iType == 3)
            {
                // Just create tree as we have the byte array
                exprTree = TreeExpression.fromByteArray(exprBytes);
            }
            else
            {
                // Parse the expression string
                exprTree = ExpressionParser.fromString(expr, null, 64, null);
            }

            // Translate the names and store as UUID string
            exprTree = exprTree.translateExpressionToUUIDs(ac);
            // The stored text, short key and byte code are all derived from the translated tree.
            // They therefore agree with each other, not with the caller's expr.
            expr = exprTree.expressionToSyntax();
            setExpression(expr, iType);

            // Always set short key
            if (expr.length() > SHORTKEYMAX)
            {
                // With SHORTKEYMAX at 32, a 40-character expression keeps characters 0 to 31. One
                // of 32 characters or fewer is stored whole.
                setExpressionShort(expr.substring(0, SHORTKEYMAX), iType);
            }

            else
            {
                setExpressionShort(expr, iType);
            }

            // Store byte code form
            exprBytes = exprTree.toByteArray();
            // Array and stream are set together. The insert and update methods read the stream,
            // while copy() reads the array.
            setExpressionByteArray(exprBytes, iType);

            // Provide streamable version for our JDBC interface
            setExpressionBytes(new ByteBufferInputStream(new AgByteBuffer(exprBytes)), iType);

        } // if (expr != null && expr.length()>0
    } // setExpression()

    /**
     * insertResourceSecurity()
     * Inserts an access rights record for every type with a restricting expression.
     * The insert statement may be prepared once and reused.
     *
     * @param dbConn the open connection.
     * @param rar the access rights (both keys are filled by method)
     * @param tableMeta - the resource security table Meta info.
     */
    public static boolean insertResourceSecurity(AgConnection dbConn, ResourceAccessRights rar, AgMetaData tableMeta)
            throws SQLException, IOException, AgoException,
            DBNotSupportedException,
            InstantiationException, IllegalAccessException,
            MalformedMetaDataException
    {

        InputStream in = null;
        PreparedStatement dbstmt = null;
        TreeExpression exprTree = null;
        boolean status = true;
        boolean bRet = false;

        // Whether the driver allows reusing the prepared statement
        Object obCache = PvDatabase.queryDatabase(dbConn, 6, null);
        if (null == obCache)
        {
            throw new SQLException("Failed To query database for statement reuse support");
        }
        boolean cacheInsert = ((Boolean) obCache).booleanValue();

        // cacheInsert decides below whether one PreparedStatement is reused for all types or
        // prepared again for each insert.
        try
        {
            String insertSyntax;
            int autoValue;
            String colNames[];
            // Values are definitely ?
            String colValues[] = {"?", "?"};

            // Column names are DB specific
            //
            // Cache col names created & reused with use continual inserts
            if (dbConn.isIdUpperCase())
            {
                colNames = upperColNames;
            }
            else if (dbConn.isIdLowerCase())
            {
                colNames = lowerColNames;
            }
            else
            {
                colNames = mixedColNames;
            }

            // The SQL Server path returns before generateInsert and opens no statement here. The
            // value from handlesMSAccessRightsInsert becomes each type's access id.
            if (isMSDriver(dbConn))
            {
                // Use custom security insert for MS
                for (int i = 0; i < 5; i++)
                {
                    // Types whose expression is null, empty or "true" in any case get no row.
                    // Their access id is left as it was, not reset to 0.
                    String expr = rar.getExpression(i);

                    // do not insert null or "true" expressions (ie. all)
                    if (expr != null && expr.length() > 0 && !expr.equalsIgnoreCase("true"))
                    {
                        autoValue = PvDatabase.handlesMSAccessRightsInsert(dbConn,
                                colNames, colValues, tableMeta, rar, i);
                        rar.setAccessID(autoValue, i);
                    }
                }
                return true;
            } // if (isMSDriver(dbConn))

            insertSyntax = PvDatabase.generateInsert(dbConn, colNames, colValues,
                    tableMeta);

            try
            {
                for (int i = 0; i < 5; i++)
                {
                    String expr = rar.getExpression(i);

                    // do not insert null or "true" expressions (ie. all)
                    if (expr != null && expr.length() > 0 && !expr.equalsIgnoreCase("true"))
                    {

                        // Close the statement between inserts unless
                        // the driver allows caching it
                        if (!cacheInsert)
                        {
                            // With caching off, the previous statement is closed and nulled, so
                            // the check below prepares a fresh one for this insert.
                            if (dbstmt != null)
                            {
                                dbstmt.close();
                                dbstmt = null;
                            } // if (dbstmt != null)
                        } // if (!cacheInsert)

                        // This route just prepares the statement maybe once
                        if (dbstmt == null)
                        {
                            dbstmt = dbConn.prepareStatement(insertSyntax);
                        } // if (dbstmt == null)

                        // Parameter 1 is the short key and parameter 2 the byte code, in the
                        // column order of colNames.
                        dbstmt.setString(1, rar.getExpressionShort(i));
                        // available() is used as the length, so the stream must still be at its
                        // start. A partly read stream sends only its remaining bytes.
                        dbstmt.setBinaryStream(2, rar.getExpressionBytes(i),
                                               rar.getExpressionBytes(i).
                                               available());
                        status = (dbstmt.executeUpdate() == 1);

                        // The auto-increment value is fetched after each insert and stored as this
                        // type's access id.
                        autoValue = PvDatabase.getAutoIncrValue(dbConn, tableMeta);

                        rar.setAccessID(autoValue, i);
                    } // if (expr != null && expr.length()>0)
                }
                // Reached only when every qualifying type has been inserted.
                bRet = true;
            } // try..catch(SQLException x)
            catch (SQLException x)
            {
                // notify connection of the error
                if (dbConn != null)
                {
                    dbConn.notifyError(x);
                }
                TableHelper.
                        handleSQLException(
                                "ResourceAccessRights::insertResourceSecurity com.syrorio.srv.sql Exception:",
                                x);
                System.out.println(
                        "ResourceAccessRights::insertResourceSecurity failed - com.syrorio.srv.sql  Exception:" +
                                           x.getMessage());
                throw x;
            }
            catch (AgoException a)
            {
                TableHelper.
                        xTrace(
                                "** ResourceAccessRights: Error processing expression -" +
                                a.getMessage());
                System.out.println(
                        "ResourceAccessRights::insertResourceSecurity failed - AgoException:" +
                                           a.getMessage());
                throw a;
            }
            catch (Exception e)
            {
                Assert.printStackTrace();
                System.out.println(
                        "ResourceAccessRights::insertResourceSecurity failed - Exception:" +
                                           e.getMessage() + e.toString());
                throw e;
            }
            finally
            {
                // Closes whichever statement is still open, cached or not.
                if (dbstmt != null)
                {
                    dbstmt.close();
                }

            } // finally
        } // try..catch()
        catch (SQLException x)
        {
            // notify connection of the error
            if (dbConn != null)
            {
                // An SQLException rethrown by the inner block arrives here too, so notifyError and
                // the logging run a second time for it.
                dbConn.notifyError(x);
            }
            TableHelper.
                    handleSQLException(
                            "ResourceAccessRights::insertResourceSecurity com.syrorio.srv.sql Exception:",
                            x);
            System.out.println(
                    "ResourceAccessRights::insertResourceSecurity failed - com.syrorio.srv.sql  Exception:" +
                                       x.getMessage());
            throw x;
        }
        catch (AgoException a)
        {
            TableHelper.
                    xTrace("** ResourceAccessRights: Error processing expression -" +
                           a.getMessage());
            System.out.println(
                    "ResourceAccessRights::insertResourceSecurity failed - AgoException:" +
                               a.getMessage());
            throw a;
        }
        catch (Exception e)
        {
            // Any other exception ends here. It is printed, not rethrown, and the method returns
            // false.
            System.out.println(
                    "ResourceAccessRights::insertResourceSecurity failed - Exception:" +
                               e.getMessage());
        }

        return bRet;
    } // insertResourceSecurity()

    /**
     * Determine if the connection uses a SQL Server driver.
     *
     * @param dbConn the open connection.
     * @return true if the driver name contains "SQLServer".
     * @throws SQLException
     */
    private static boolean isMSDriver(AgConnection dbConn) throws SQLException
    {
        DatabaseMetaData dbmd = dbConn.getMetaData();
        String driver = dbmd.getDriverName();

        // Case-sensitive substring test on the driver name, so "sqlserver" in lower case does not
        // match.
        if (driver.lastIndexOf("SQLServer") != -1)
        {
            return true;
        }
        return false;
    } // isMSDriver()

    /**
     * insertResourceSecurity()
     * Inserts the access rights record for the given type.
     *
     * @param dbConn the open connection.
     * @param rar the access rights (both keys are filled by method)
     * @param tableMeta - the resource security table Meta info.
     * @param iType the access rights type.
     */
    public static boolean insertResourceSecurity(AgConnection dbConn, ResourceAccessRights rar, AgMetaData tableMeta, int
            iType)
            throws SQLException, IOException, AgoException,
            DBNotSupportedException,
            InstantiationException, IllegalAccessException,
            MalformedMetaDataException
    {
        PreparedStatement dbstmt = null;
        TreeExpression exprTree = null;
        InputStream in = null;
        boolean status = true;
        boolean bRet = false;

        // Unlike the loop version, this inserts iType without checking its expression. A type
        // never passed to setExpression has a null stream, so available() fails and the method
        // returns false.
        try
        {
            String insertSyntax;
            int autoValue;
            String colNames[];
            // Values are definitely ?
            String colValues[] = {"?", "?"};

            // Column names are DB specific
            //
            // Cache col names created & reused with use continual inserts
            if (dbConn.isIdUpperCase())
            {
                colNames = upperColNames;
            }
            else if (dbConn.isIdLowerCase())
            {
                colNames = lowerColNames;
            }
            else
            {
                colNames = mixedColNames;
            }

            if (isMSDriver(dbConn))
            {
                // Use custom security insert for MS
                autoValue = PvDatabase.handlesMSAccessRightsInsert(dbConn,
                        colNames, colValues, tableMeta, rar, iType);
                rar.setAccessID(autoValue, iType);
                return true;
            }
            dbstmt = null;

            try
            {
                insertSyntax = PvDatabase.generateInsert(dbConn, colNames,
                        colValues, tableMeta);

                // This route just prepares the statement when required
                dbstmt = dbConn.prepareStatement(insertSyntax);

                dbstmt.setString(1, rar.getExpressionShort(iType));
                dbstmt.setBinaryStream(2, rar.getExpressionBytes(iType),
                                       rar.getExpressionBytes(iType).available());
                status = (dbstmt.executeUpdate() == 1);

                // Closed and nulled before the auto-increment lookup, so finally has nothing left
                // to close on success.
                dbstmt.close();
                dbstmt = null;

                autoValue = PvDatabase.getAutoIncrValue(dbConn, tableMeta);

                rar.setAccessID(autoValue, iType);
                bRet = true;
            } // try..catch(SQLException x)
            catch (SQLException x)
            {
                // notify connection of the error
                if (dbConn != null)
                {
                    dbConn.notifyError(x);
                }
                TableHelper.
                        handleSQLException(
                                "ResourceAccessRights::insertResourceSecurity com.syrorio.srv.sql Exception:",
                                x);
                System.out.println(
                        "ResourceAccessRights::insertResourceSecurity failed - com.syrorio.srv.sql  Exception:" +
                                           x.getMessage());
                throw x;
            }
            catch (AgoException a)
            {
                TableHelper.
                        xTrace(
                                "** ResourceAccessRights: Error processing expression -" +
                                a.getMessage());
                System.out.println(
                        "ResourceAccessRights::insertResourceSecurity failed - AgoException:" +
                                           a.getMessage());
                throw a;
            }
            catch (Exception e)
            {
                Assert.printStackTrace();
                System.out.println(
                        "ResourceAccessRights::insertResourceSecurity failed - Exception:" +
                                           e.getMessage() + e.toString());
                throw e;
            }
            finally
            {
                if (dbstmt != null)
                {
                    dbstmt.close();
                }

            } // finally
        } // try..catch()
        catch (SQLException x)
        {
            // notify connection of the error
            if (dbConn != null)
            {
                dbConn.notifyError(x);
            }
            TableHelper.
                    handleSQLException(
                            "ResourceAccessRights::insertResourceSecurity com.syrorio.srv.sql Exception:",
                            x);
            System.out.println(
                    "ResourceAccessRights::insertResourceSecurity failed - com.syrorio.srv.sql  Exception:" +
                                       x.getMessage());
            throw x;
        }
        catch (AgoException a)
        {
            TableHelper.
                    xTrace("** ResourceAccessRights: Error processing expression -" +
                           a.getMessage());
            System.out.println(
                    "ResourceAccessRights::insertResourceSecurity failed - AgoException:" +
                               a.getMessage());
            throw a;
        }
        catch (Exception e)
        {
            // Other exceptions are only printed, and the method then returns false.
            System.out.println(
                    "ResourceAccessRights::insertResourceSecurity failed - Exception:" +
                               e.getMessage());
        }

        return bRet;
    } // insertResourceSecurity()

    public static boolean updateResourceSecurity(AgConnection dbConn,
                                                 ResourceAccessRights rar,int iType) throws SQLException, IOException, Exception
    {
        InputStream in = null;
        PreparedStatement dbstmt = null;
        int rc = 0,
                colLen = 0;
        boolean bRet = false;

        try
        {
            // Prepared before the expression check, so even the no-op branch opens one statement
            // and then closes it.
            dbstmt = dbConn.prepareStatement(
                    s_UPDATE_ACCESS_RIGHTS);

            // do not update record if expression is null
            if (null!=rar.getExpression(iType)
                    && rar.getExpression(iType).length() > 0)
            {
                dbstmt.setString(1, rar.getExpressionShort(iType));

                in = rar.getExpressionBytes(iType);
                // size comes from available(), so the stream must still be unread or fewer bytes
                // are written.
                int size = in.available();
                dbstmt.setBinaryStream(2, in,size);

                // Matches the row by this type's access id. If no row has that id, the count is 0
                // and false is returned.
                dbstmt.setInt(3, rar.getAccessID(iType));
                if (1 == dbstmt.executeUpdate())
                {
                    bRet = true;
                }
            } // if (null!=rar.getExpression(iType) && rar.getExpression().length()>0)

            else
            {
                // Nothing to update for an empty expression
                bRet = true;
            } // else if we have null expression

        } // try
        catch (SQLException x)
        {
            // notify connection of the error
            if (dbConn != null)
            {
                dbConn.notifyError(x);
            }
            System.out.println("ResourceAccessRights::" + iType +
                               " update com.syrorio.srv.sql Exception: " +
                               x.getMessage());
            TableHelper.
                    handleSQLException(
                            "ResourceAccessRights::insertResourceSecurity com.syrorio.srv.sql Exception:",
                            x);
            throw x;
        }
        catch (java.io.IOException ioX)
        {
            System.out.println("ResourceAccessRights - IO Exception: " +
                               ioX.getMessage());
            TableHelper.
                    xTrace("** IOException in insertResource " +
                           ioX.getMessage());
            throw ioX;
        }
        catch (Exception e)
        {
            System.out.println("ResourceAccessRights - Exception: " +
                               e.getMessage());
            throw e;
        }
        finally
        {
            if (null != dbstmt)
            {
                dbstmt.close();
            }
            dbstmt = null;
        } // finally

        return bRet;
    } // updateResourceSecurity()


    /**
     * Delete the access record for 1 resource access id.
     *
     * @return boolean true if delete was successful
     */
    public static boolean deleteResourceSecurity(AgConnection dbConn,
                                                 int accessID) throws SQLException
    {
        PreparedStatement dbstmt = null;
        InputStream in = null;
        boolean bRet = false;

        // If access ID is 0 - no access id to delete
        if (accessID == 0)
        {
            return true;
        } // if(accessID == 0)

        try
        {
            dbstmt = dbConn.prepareStatement(s_DELETE_ACCESS_RIGHTS);

            try
            {
                dbstmt.setInt(1, accessID);
                // A count other than 1, such as 0 for an id with no row, returns false.
                if (1 == dbstmt.executeUpdate())
                {
                    bRet = true;
                }
            }
            finally
            {
                dbstmt.close();
            }
        } // try
        catch(SQLException x)
        {
            // notify connection of the error
            if (dbConn != null)
            {
                // SQLExceptions are reported but not rethrown, so the caller sees only false.
                dbConn.notifyError(x);
            }
            TableHelper.
                    handleSQLException(
                            "ResourceAccessRights::deleteResourceSecurity com.syrorio.srv.sql Exception:",
                            x);
        }

        return bRet;
    } // deleteResourceSecurity()

    public void DEBUGDump()
    {
        System.out.println(
                "ResourceAccessRights::DEBUGDump Listing rar:" +
                           this);
        System.out.println(
                "    Types - (0=Read, 1=Write, 2=Protect, 3=Select, 4=Execute)");

        for (int i = 0; i < 5; i++)
        {
            System.out.println("Type " + i);
            // The access id is printed only for types with an expression. A type with an id but
            // null text shows just "Access: null".
            if (this.getExpression(i) != null)
            {
                System.out.println("  AccessID: " + this.getAccessID(i));
                System.out.println("  Access: " + this.getExpression(i));
            }
            else
            {
                System.out.println("  Access: null");
            }
        }
    } // DEBUGDump()

    /**
     * Determine if rar is null - ie. has no access properties set
     */
    public boolean isNull()
    {
        boolean bRet = true;
        for (int i = 0; i < 5; i++)
        {
            // Only positive ids count as set; expressions and negative ids are ignored.
            // noAccessID, by contrast, treats any non-zero id as restricting.
            if (getAccessID(i) > 0)
            {
                bRet = false;
                break;
            }
        }

        return bRet;
    } // isNull()

    /**
     * Blat this rar out to the null state.
     */
    public void setNull()
    {
        for (int i = 0; i < 5; i++)
        {
            setAccessID(0, i);
        }

        // Do not worry about anything else - ignored when key is 0
    } // setNull()


    /**
     * Copy the properties from this rar in to the passed rar.
     * NB: The byte arrays are shared, not deep copied; new streams are created over them.
     *
     * @param       rar is the access rights to fill with the values from this instance
     */
    public void copy(ResourceAccessRights rar)
    {
        byte[] exprBytes;
        ByteBufferInputStream buf;

        for (int i = 0; i < 5; i++)
        {
            // Strings and byte arrays are copied by reference. Only the streams are new objects,
            // so reading rar's stream does not move this instance's stream.
            rar.setAccessID(this.getAccessID(i), i);
            rar.setExpression(this.getExpression(i), i);
            rar.setExpressionShort(this.getExpressionShort(i), i);

            exprBytes = getExpressionByteArray(i);
            rar.setExpressionByteArray(exprBytes, i);
            
            if (exprBytes == null)
            {
                // A type with no byte code still gets an empty stream, so rar never holds a null
                // stream after copy.
                buf = new ByteBufferInputStream();
            }
            else
            {
                buf = new ByteBufferInputStream(
                        new AgByteBuffer(exprBytes));
            }

            rar.setExpressionBytes(
                    buf,
                    i);

        }
    }

    
    /** Convenience method for init() */
    public void init(AgConnection dbConn, int read, int write,int protect, int select, int execute) throws SQLException, IOException
    {
        // The argument order fixes the type index: read 0, write 1, protect 2, select 3, execute
        // 4.
        int []ids = {read,write,protect,select,execute};
        init(dbConn,ids);
    }
    
    /**
     * Fill in the access rights for the given access ids.
     * NB: An access id that points to no record is reset to 0.
     */
    public void init(AgConnection dbConn, int []ids)
            throws SQLException, IOException
    {
        PreparedStatement dbstmt = null;
        ResultSet rs = null;
        InputStream in = null;

        try
        {
            dbstmt = dbConn.prepareStatement(s_QUERY_ACCESS_RIGHTS);

            // ids must hold at most five entries. Index 5 throws in setAccessID and, like every
            // non-SQL failure here, is passed to the caller as an IOException. Types beyond
            // ids.length keep their previous values.
            for(int i=0;i<ids.length;i++)
            {
                // The id is stored before lookup, so a zero or negative id is kept as given. That
                // type's other fields are left unchanged.
                setAccessID(ids[i],i);

                if(ids[i] > 0)
                {
                    dbstmt.setInt(1, ids[i]);

                    // get user access rights for 1 access ID
                    rs = dbstmt.executeQuery();
                    if (rs.next())
                    {
                        // read the stream once and store converted byte code
                        in = rs.getBinaryStream(1);
                        // The column stream is read into memory once and closed before parsing.
                        // All later forms are built from that array.
                        AgByteBuffer buf =new AgByteBuffer(in);
                        if(in!=null)
                        	in.close();
                        // Only the byte code is read from the table; the text and short key below
                        // are regenerated from it.
                        setExpressionByteArray(buf.toByteArray(),i);

                        // build byte buffer & stream over the byte array
                        byte[] exprBytes =
                                getExpressionByteArray(
                                i);
                        ByteBufferInputStream bbuf =
                                new ByteBufferInputStream(
                                new AgByteBuffer(
                                exprBytes));

                        setExpressionBytes(bbuf,i);

                       // parse the byte array and create TreeExpression
                       TreeExpression exprTree =
                                TreeExpression.fromByteArray(getExpressionByteArray(i));

                        // convert the tree back into expression syntax
                        setExpression(exprTree.expressionToSyntax(),i);

                        // Always fill in short key
                        String expr = getExpression(i);
                        // Same short-key rule as setExpression: the first SHORTKEYMAX characters
                        // of the rebuilt text.
                        if(expr.length() > this.SHORTKEYMAX)
                            setExpressionShort(expr.substring(0,this.SHORTKEYMAX),i);
                        else
                            setExpressionShort(expr,i);

                        if (rs != null)
                        {
                            rs.close();
                        }
                        rs = null;

                    } // if any access IDs found
                    else
                    {
                        // no rights record found for this ID in DB
                        // log this as a security internal error
                        TableHelper.xTrace("Security Internal Error: no access-rights record found for key: "+ids[i]+"(type="+i+")");
                        // set id to 0 to indicate none
                        setAccessID(0,i);
                    }
                } // if(ids[i] > 0)
            }
        } // try
        catch(SQLException x)
        {
            // notify connection of the error
            if (dbConn != null)
            {
                // SQLExceptions are logged and rethrown. Ids filled before the failure are kept,
                // so the object may be only partly initialised.
                dbConn.notifyError(x);
            }
            System.out.println(
                    "ResourceAccessRights::init - SQLException: " +
                               x.getMessage());
            TableHelper.
                    handleSQLException("ResourceAccessRights::SQLException - " +
                                       x.toString(), x);
        }
        catch(Exception e)
        {
            Assert.printStackTrace();
            System.out.println(
                    "ResourceAccessRights::init - Exception: " + e.toString());
            throw new IOException("ResourceAccessRights::init - " + e.toString(), e);
        }
        finally
        {
            if (rs != null)
            {
                rs.close();
            }
            rs = null;
            if (dbstmt != null)
            {
                dbstmt.close();
            }
            dbstmt = null;
        } // finally
    } // init()

    public ResourceAccessRights(AgConnection dbConn, int read, int write,int protect, int select, int execute)
            throws SQLException, IOException
    {
        this();  // set null for the rights

        init(dbConn,read,write,protect,select,execute);
    } // ResourceAccessRights()

}
