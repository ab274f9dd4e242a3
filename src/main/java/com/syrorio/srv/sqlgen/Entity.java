package com.syrorio.srv.sqlgen;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.expreval.TreeExpression;

import java.util.ArrayList;

/**
 * An entity is created from parsing the FROM clause of an expression.
 */
public final class Entity
{

    private String m_name;
    private String m_databaseName;
    private boolean m_sepRequest;

    // This is a list of all non-linked columns.
    private NamedVariable[] m_nv;

    // list of key column ids.
    private int[] m_pkeyColumns;
    private int[] m_fkeyColumns;

    // When not null, these lists contain expressions that need
    // to the applied to the where-clause.
    // m_exprWhrs is put in the WHERE clause, and
    // m_exprAfterWhrs is put in the AFTER-WHERE clause.
    private ArrayList m_exprWhrs;
    private ArrayList m_exprAfterWhrs;
    private ArrayList m_exprOuters;

    // The index of this request.
    private int m_reqNumber;

    // The array of aliases of the entity.
    private String[] m_aliases;

    // The object to return when this entity is returned as an
    // expression result.
    private Object m_ob;
    
    // The full text search string for this entity
    private String m_fullTextSearch;

    // The name of the table as it exists in the database.
    // This can be different than getName if a name collision existed
    // with a previous FROM entry, and this entity had to be renamed
    // internally in order for the SQL query to work.
    private String m_dbTableName;
    
    private AgMetaData m_profile;
    
    // This keeps track of whether there are columns from this table
    // that need to get the results of the query and hence must be included
    // in the colid list instead of selecting the original column data values
    // from the table itself in the select statement.
    private boolean m_intermediateCol;

    // Use this static method to create entity's - not the constructor.
    //
    public static Entity init(String name,
                              String databaseName,
                              boolean sepRequest,
                              TreeExpression [] secs,
                              NamedVariable [] nv,
                              int [] pkeyColumns,
                              int [] fkeyColumns,
                              String [] aliases,
                              Object ob,
                              String fullTextSearch,
                              String dbTableName,
                              AgMetaData profile)
    {
        Entity et = new Entity(name, databaseName, sepRequest, secs, nv,
                                pkeyColumns, fkeyColumns, aliases, ob, fullTextSearch, dbTableName, profile);
        return et;
    }

    // Constructor for Entity
    private Entity(String name,
                   String databaseName,
                   boolean sepRequest,
                   TreeExpression [] secs,
                   NamedVariable [] nv,
                   int [] pkeyColumns,
                   int [] fkeyColumns,
                   String [] aliases,
                   Object ob,
                   String fullTextSearch,
                   String dbTableName,
                   AgMetaData profile)
    {
        // nv is dereferenced by the loop below, so it must not be null, and each element's
        // getObject() must be a SqlVar or the cast throws ClassCastException. An empty array
        // leaves m_intermediateCol false.
        m_name = name;
        m_databaseName = databaseName;
        m_sepRequest = sepRequest;
        m_nv = nv;
        
        // See if this table has any columns that need to get the query
        // results instead of real table data.  If so, then we will
        // need to include all columns in the colid list instead of
        // adding them to the SELECT statement.
        for( int i = 0;i < nv.length;i++ )
        {
            SqlVar sVar = (SqlVar)nv[i].getObject();
            if( sVar.isColInColList() == false )
            {
                // One column outside the column list is enough to mark the whole entity
                // intermediate, so the scan stops at the first one found.
                m_intermediateCol = true;
                break;
            }
        }

        m_pkeyColumns = pkeyColumns;
        m_fkeyColumns = fkeyColumns;
        m_aliases = aliases;
        m_ob = ob;
        m_fullTextSearch = fullTextSearch;

        m_dbTableName = dbTableName;
        
        m_profile = profile;

        // The WHERE and outer lists are always created here, so their getters never return null.
        // The after-where list stays null until addExpressionAfterWhere is first called.
        m_exprWhrs = new ArrayList();
        m_exprOuters = new ArrayList();

        // Does this entity have any expressions that need to go into
        // the where clause?
        if (secs != null)
        {
            for(int i = 0; i < secs.length; i++)
            {
                // secs may be padded with trailing nulls. The first null ends the list and
                // anything after it is ignored. For example, {a, b, null, c} adds only a and b.
                if (secs[i] == null)
                    break;
                m_exprWhrs.add(secs[i]);
            }
        }

    }

    /**
     * Adds an expression that will go into the WHERE clause.
     */
    protected void addExpressionWhere(TreeExpression e)
    {
        m_exprWhrs.add(e);
    }

    /**
     * Adds an expression that will go into the AFTER-WHERE clause.
     */
    protected void addExpressionAfterWhere(TreeExpression e)
    {
        // Created lazily, so getAfterWhereExprs returns null while no after-where expression has
        // been added.
        if (m_exprAfterWhrs == null)
        {
            m_exprAfterWhrs = new ArrayList();
        }

        m_exprAfterWhrs.add(e);
    }

    /**
     * Removes the expression (indexed by i) from the where expressions.
     */
    protected void removeExpressionWhere(int i)
    {
        // i indexes the current list, and removing it shifts every later entry down by one.
        // Callers that remove while iterating must account for that.
        m_exprWhrs.remove(i);
    }

    /**
     * Adds an expression to the outer expressions.
     */
    protected void addExpressionOuters(TreeExpression e)
    {
        m_exprOuters.add(e);
    }

    /**
     * Returns the aliases of this entity.
     */
    protected String [] getAliases()
    {
        return m_aliases;
    }

    /**
     * Returns the name of this entity.
     */
    protected String getEntityName()
    {
        return m_name;
    }

    /**
     * Returns the name of the column by index.
     */
    protected String getColumnName(int i)
    {
        // i is a position in the named-variable array, the same index used by getColumnType, not a
        // key column id.
        return m_nv[i].getName();
    }

    /**
     * Returns the name of the database this table belongs to.
     */
    protected String getDatabaseName()
    {
        return m_databaseName;
    }

    protected String getDbTableName()
    {
        return m_dbTableName;
    }
    
    protected AgMetaData getProfile()
    {
        return( m_profile );
    }

    /**
     * Returns the data type of the column.
     * @param i the column number
     */
    protected int getColumnType(int i)
    {
        return m_nv[i].getType();
    }

    /**
     * Returns the foreign keys of this entity.
     */
    protected int [] getForeignKeys()
    {
        return( m_fkeyColumns );
    }

    /**
     * Returns a list of all non-linked columns.
     */
    protected NamedVariable [] getNamedVars()
    {
        return m_nv;
    }

    /**
     * Returns the primary keys of this entity.
     */
    protected int [] getPrimaryKeys()
    {
        return m_pkeyColumns;
    }

    /**
     * Returns the request number of this entity.
     */
    protected int getRequestNumber()
    {
        // Stays 0 until setRequestNumber is called.
        return m_reqNumber;
    }

    /**
     * Returns the list of associated where expressions.
     */
    protected ArrayList getWhereExprs()
    {
        return m_exprWhrs;
    }

    /**
     * Returns the list of associated after-where expressions.
     */
    protected ArrayList getAfterWhereExprs()
    {
        return m_exprAfterWhrs;
    }

    /**
     * Returns the list of associated outer expressions.
     */
    protected ArrayList getOuterExprs()
    {
        return m_exprOuters;
    }

    /**
     * Returns whether this entity needs a separate request.
     */
    protected boolean isRequestSeparate()
    {
        return m_sepRequest;
    }
    
    /**
     * Returns an indication of whether this entity has columns that
     * need to get the results of the query and hence they must be included
     * in the colid list.
     */
    protected boolean isEntityIntermediate()
    {
        return( m_intermediateCol );
    }

    /**
     * Sets the request number.
     */
    protected void setRequestNumber(int reqNumber)
    {
        m_reqNumber = reqNumber;
    }

    /**
     * Returns the object associated with this entity.
     */
    public Object getObject()
    {
        return m_ob;
    }
    
    /**
     * Get the full text search string.
     *
     * @return The full text search or null if no text search defined
     */ 
    public String getFullTextSearch()
    {
        return m_fullTextSearch;
    }

    /**
     * Assumes there is only one primary key.
     */
    protected boolean inPrimaryKey(int colId)
    {
        boolean answer = false;

        // With no key or a composite key of more than one column, this returns false for every
        // colId. Only a single-column key can match, and an empty array also yields false.
        if (m_pkeyColumns == null || m_pkeyColumns.length > 1)
            return answer;

        for(int i = 0; i < m_pkeyColumns.length; i++)
        {
            if (m_pkeyColumns[i] == colId)
            {
                answer = true;
                break;
            }
        }
        return answer;

    }

    /**
     * Debugging.
     */
    public void dump()
    {
        System.out.println("Entity " + m_name + " (separate = " + m_sepRequest + ")");
        for(int i = 0; i < m_nv.length; i++)
        {
            System.out.println("  " + m_nv[i].getName() + " flags " + m_nv[i].getFlags() + " type " + m_nv[i].getType());
        }
    }

} // end Entity
