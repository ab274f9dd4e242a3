package com.syrorio.srv.sqlgen;

import com.syrorio.rt.util.AgMetaData;
import com.syrorio.rt.util.AgoEditBuffer;
import com.syrorio.rt.util.AgoException;
import com.syrorio.rt.util.AgoRsrcMgr;
import com.syrorio.rts.exprbuild.ExprException;
import com.syrorio.rts.exprbuild.ExpressionParser;
import com.syrorio.rts.exprbuild.GetNamedVar;
import com.syrorio.rts.exprbuild.NamedVariable;
import com.syrorio.rts.exprbuild.ResultOptimize;
import com.syrorio.rts.expreval.Constants;
import com.syrorio.rts.expreval.ExprName;
import com.syrorio.rts.expreval.GetData;
import com.syrorio.rts.expreval.TreeExpression;
import com.syrorio.srv.dbutil.PvDatabase;
import com.syrorio.srv.dbutil.dbEnv;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;

/**
 * This class converts a list of Entity objects together with a where clause
 * and an order by clause into a list of SqlUnit structures.
 * <p>
 * public static ArrayList init(...)
 * <p>
 * The other methods of this class are broken out into easy to follow segments.
 * The conversion does the following:
 * <ul>
 * <li>certain expressions in the where clause are removed and treated as afterwhere exprs
 * <li>other expressions in the where clause are distributed as andable expressions
 * <li>any outer join expressions are separated from the where expressions
 * <li>the order by clause is distributed
 * <li>the SQL for each request is built
 * </ul>
 *
 * @see SqlUnit
 */
public final class SqlGen {
	private ArrayList m_entities;
	private String m_whereClause;
	private String m_orderClause;
	private GetNamedVar m_gnv;
	private GetData m_gt;
	private dbEnv m_dbEnv;
	private boolean m_distinct;
	private ArrayList m_sqlUnits;
	private AgoRsrcMgr m_IC;

	/**
	 * Each keyword carries its own spaces so fragments can be concatenated directly; COMMA is two
	 * characters, which the trim of the FROM list depends on.
	 */
	final static String WHERE = " where ";
	final static String SELECT = " select ";
	final static String DISTINCT = " distinct ";
	final static String FROM = " from ";
	final static String AND = " and ";
	final static String EQ = " = ";
	final static String ORDERBY = " order by ";
	final static String EMPTY = "";
	final static String COMMA = " ,";

	/**
	 * This static initializer launches the conversion of a list of Entity
	 * objects into a list of SqlUnit structures.
	 *
	 * @param entities        list of Entity objects which contain all the internal
	 *                        submit meta data.
	 * @param whereClause     The where clause
	 * @param orderClause     The order by clause
	 * @param gnv             A GetNamedVar class
	 * @param gt              A GetData class
	 * @param env             A dbEnv class
	 * @param distinct        Use distinct in the query
	 * @exception IOException Bubbled up from the SQL generation
	 * @exception AgoException         Bubbled up from all other sources
	 * @return                An ArrayList containing one or more SqlUnit
	 * @see SqlUnit
	 */
	public static ArrayList init(ArrayList entities, String whereClause, String orderClause, GetNamedVar gnv, GetData gt, dbEnv env, boolean distinct)
		throws IOException, AgoException {
		SqlGen sg = new SqlGen(entities, whereClause, orderClause, gnv, gt, env, distinct);
		return sg.getSql();
	}

	/**
	 * Constructor
	 */
	private SqlGen(ArrayList entities, String whereClause, String orderClause, GetNamedVar gnv, GetData gt, dbEnv env, boolean distinct) {
		m_entities = entities;
		m_whereClause = whereClause;
		m_orderClause = orderClause;
		m_IC = SqlGenRsrc.getIC();
		m_gnv = gnv;
		m_gt = gt;
		m_dbEnv = env;
		m_distinct = distinct;
		m_sqlUnits = new ArrayList(7);
	}

	/**
	 * Builds all SqlUnits to the point of being able to execute them.  The actual
	 * SQL string and associated structures (bind and colId arrays) are created
	 * in methods buildSqlUnit() and buildOuterJoins().
	 *
	 * @exception IOException Bubbled up from the SQL generation
	 * @return An ArrayList of SqlUnit class
	 * @see SqlUnit
	 */
	private ArrayList getSql() throws IOException, AgoException {
		TreeExpression e=null;
		ArrayList vAnds=null;
		ArrayList vOrderBys=null;

		String hugeWhere = EMPTY;
		int i;
		int unitCount=0;
		int entCount = 0;
		SqlUnit sqlUnit;

		// If security checks fail allocate and return a single SqlUnit
		if( checkSecurityExpressions() == false ) {
			sqlUnit = SqlUnit.init();
			m_sqlUnits.add(sqlUnit);
			return m_sqlUnits;
		}

		// Build a whereClause from the given where clause
		if (m_whereClause!=null && !m_whereClause.equals(EMPTY))
			hugeWhere += "(" + m_whereClause + ")";

		// Process the where clause. Handles both andable expressions and
		// where expressions.
		if ( !hugeWhere.equals(EMPTY) )
		{
		try {
			e = ExpressionParser.fromString(hugeWhere, m_gnv, 16,null);
			e = ResultOptimize.expressionOptimize(e,m_gt);
		}
		catch (ExprException ee) {
			String msg  = ee.getMessage();
			AgoException.rethrow(ee, m_IC, 6, msg);
		}
		}// End of hugeWhere

		if (e!=null) {
			vAnds = e.getExpressionAndables();

			int size = vAnds.size();
			for (i = 0; i < size ; i++)
			{
				TreeExpression te = (TreeExpression)vAnds.get(i);
				// If the andable Expression is fullTextSearch, then we
				// have to remove it
				if (te.isExpressionFullText())
				{
					// Stepping i back re-examines the element shifted into slot i after the
					// removal.
					vAnds.remove(i--);
					size--;
				}
				// If where clause Expression evaluates to false, then allocate
				// and return a single SqlUnit without a where clause
				else if( checkWhere( te ) == false )
				{
					sqlUnit = SqlUnit.init();
					m_sqlUnits.add( sqlUnit );
					return m_sqlUnits;
				}
			}

			if (vAnds==null)
				throw new AgoException(m_IC, 1);
		}

		// Initialize the request numbers of the entities
		unitCount = 1;
		// Request numbers start at 1. A separate entity increments the counter before taking it,
		// so it opens a new request that the entities after it join.
		for( i = 0; i < m_entities.size(); i++ )
		{
			Entity etCur = (Entity) m_entities.get(i);
			if ( !etCur.isRequestSeparate() )
			{
				etCur.setRequestNumber(unitCount);
			}
			else
			{
				unitCount++;
			   etCur.setRequestNumber(unitCount);
			}
		}

		// Adds one unit beyond the last request number; index unitCount-1 then holds the
		// after-process unit for where, order and distinct work no single request can do. Example:
		// separate flags false, true, false give request numbers 1, 2, 2, and unitCount goes from
		// 2 to 3, so there are three SqlUnits.
		unitCount ++;
		for( i = 0; i < unitCount; i++ )
		{
			sqlUnit = SqlUnit.init();
			m_sqlUnits.add(sqlUnit);
		}

		// Build hashmaps of all fully qualified and unqualified name references
		HashMap nvHash = new HashMap(23);
		HashMap nvDupHash = new HashMap(5);

		for ( i = 0; i < m_entities.size(); i++ )
		{
			Entity etCur = (Entity) m_entities.get(i);
			String dbname = etCur.getDatabaseName();
			NamedVariable[] env = etCur.getNamedVars();
			for (int k = 0; k < env.length ; k++)
			{
				String colName = etCur.getColumnName( k );
				// The first entity owning an unqualified column name keeps it in nvHash; later
				// owners only mark it in nvDupHash. The database-qualified form dbname.col is
				// always stored, and a later entity with the same qualified name overwrites the
				// earlier one.
				if( nvHash.containsKey( colName ) )
					nvDupHash.put( colName, "" );
				else
					nvHash.put( colName, etCur );

				if( dbname != null && !"".equals(dbname) )
				{
					colName = dbname + "." + colName;
					nvHash.put( colName, etCur );
				}
			}
		}

		// Distribute where expressions amongst appropriate databases
		if( null != vAnds )
		{
			if( false == distributeExpressionsWhrs( vAnds, nvHash, nvDupHash, unitCount ) )
				return null;
		}

		// Get out outer joins stuff and put it into the outer expressions of
		// each entity
		for( i = 0; i < m_entities.size(); i++ )
		{
			Entity etCur = (Entity) m_entities.get(i);
			vAnds = etCur.getWhereExprs();
			int size = vAnds.size();
			// Separate outer joins from regular expressions
			int oldsize = size;
			for ( int k = 0; k < size ; k++)
			{
				e = (TreeExpression)vAnds.get(k);
				if( e.isExpressionOuterJoin() )
				{
					etCur.addExpressionOuters( e );
					// k-- and size-- keep the next element, shifted into slot k, from being
					// skipped after the removal.
					etCur.removeExpressionWhere(k--);
					size--;
				}
			}
			// Are there any Outer-Join expressions inside the single expression?
			if ( (oldsize == 1) && (size == 1) )
			{
				e = (TreeExpression)vAnds.get(0);
				ArrayList al=null;
				al = e.getExpressionOuters();
				size = al.size();
				// Add new Expressions to Outer Join expressions list
				for ( int k = 0; k < size ; k++)
				{
					e = (TreeExpression)al.get(k);
					etCur.addExpressionOuters( e );
				}
			}
		}

		// Distribute order expressions amongst appropriate databases
		if( m_orderClause != null && !m_orderClause.equals(EMPTY))
		{
			// The order clause is wrapped so the parser yields an orderby node, which
			// getExpressionOrderby reads.
			String s = "orderby (" + m_orderClause + ")";

			try {
				e = ExpressionParser.fromString(s, m_gnv, 16,null);
			}
			catch (ExprException ee) {
				String msg  = ee.getMessage();
				AgoException.rethrow(ee, m_IC, 5, msg);
			}

			vOrderBys = e.getExpressionOrderby();

			if (vOrderBys == null )
				throw new AgoException(m_IC, 2);

			//
			//* Determine whether the Order by is in one entity's scope or spans multiple nodes
			//
			HashMap orderHash = orderByInHierarchy( vOrderBys, nvHash, nvDupHash, unitCount );
			if( orderHash != null )
				distributeExpressionsOrds( vOrderBys, orderHash );
			else
			{
				sqlUnit = (SqlUnit)m_sqlUnits.get(unitCount-1);
				if( sqlUnit.getOrder() == null )
					sqlUnit.initOrder(vOrderBys.size());
				for( i = 0; i < vOrderBys.size(); i++ )
					sqlUnit.addOrder( vOrderBys.get(i) );
			}
		} // End of order by clause code

		//
		//* At this point, all information is distributed; build the SQL of
		//* each group of entities belonging to one request
		//
		Entity entities[] = new Entity[m_entities.size()];
		for( i = 0; i < m_entities.size(); i++ )
		{
				Entity etCur = (Entity) m_entities.get(i);
				if ( !etCur.isRequestSeparate() )
				{
					 entities[entCount++] = etCur;
				}
				else
				{
					if (entCount>0)
						buildSqlUnit(entities, entCount, nvHash, unitCount );
					entities[0] = etCur;
					entCount = 1;
				}
		}
		if (entCount>0)
			buildSqlUnit(entities, entCount, nvHash, unitCount );

		// If the last unit has no where, no order and no distinct, remove it
		// because it means that the last component was a complete request unto
		// itself
		sqlUnit = (SqlUnit) m_sqlUnits.get(unitCount-1);

		// The after-process unit is dropped when nothing was deferred to it.
		if( sqlUnit.getWhere() == null && sqlUnit.getOrder() == null &&
			sqlUnit.isDistinct() == false )
		{
			m_sqlUnits.remove(unitCount-1);
		}

		return m_sqlUnits;
	}

	/**
	 * Builds the SQL for a group of entities belonging to the same request
	 */
	private void buildSqlUnit(Entity[] entities, int entCount, HashMap nvHash, int unitCount)
		throws AgoException {
		AgoEditBuffer sql = new AgoEditBuffer(SELECT);
		boolean firstWhere = true;
		Object[] arrayObj = null;
		Hashtable colTable = null;
		int[] finalBindCols = null;
		String fullTextSearch = null;
		String fromOuterSyntax = EMPTY;
		String whereOuterSyntax = EMPTY;
		Hashtable outerTables=null;
		boolean haveIntermediateColumns = false;

		// Every entity in a group shares the first entity's request number, and its SqlUnit sits
		// at index reqNumber-1.
		int reqNumber = entities[0].getRequestNumber();
		AgMetaData profile = entities[0].getProfile();
		SqlUnit sqlUnit = (SqlUnit) m_sqlUnits.get(reqNumber-1);

		int i;

		// Check for FullText request
		if (entCount==1)
		{
			fullTextSearch = entities[0].getFullTextSearch();
			if (null != fullTextSearch)
				sqlUnit.setSql(fullTextSearch);
		}

		// Build column names in select clause for all entities.
		// All columns are included, not just the ones used in expressions.
		int arrCount = 0;
		for (i=0; i<entCount; i++)
		{
				NamedVariable[] env = entities[i].getNamedVars();
				for (int k = 0; k < env.length; k++)
					arrCount++;
		}
		int colIds[] = new int[arrCount];
		int j = 0;

		for ( i = 0; i < entCount; i++ )
		{
		    NamedVariable[] env = entities[i].getNamedVars();
		    if (entities[i].isEntityIntermediate())
			   haveIntermediateColumns = true;

			ArrayList etAfterWhrs = entities[i].getAfterWhereExprs();
		    if( null != etAfterWhrs  )
			{
				if( sqlUnit.getWhere() == null )
					sqlUnit.initWhere(3);
				for( int m=0; m < etAfterWhrs.size(); m++)
					sqlUnit.addWhere(etAfterWhrs.get(m));
			}

			// Distinct goes into the SQL only for a single request with no intermediate columns so
			// far; otherwise the after-process unit is flagged instead.
			if( m_distinct && unitCount <= 2 && !haveIntermediateColumns)
			{
				// once, before the first entity's columns
				if( i == 0 )
					sql.append( DISTINCT );
			}
			else if( m_distinct )
			{
				SqlUnit afterProcessUnit = (SqlUnit) m_sqlUnits.get(unitCount-1);
				afterProcessUnit.setDistinct( true );
			}

			String entDBName = entities[i].getDbTableName();
			String entName = entities[i].getEntityName();

			for (int k = 0; k < env.length; k++)
			{
				if (fullTextSearch==null)
				{
					String dbColName = env[k].getDBName();
					String name = env[k].getName();
					String qualName = env[k].getQualName();

					sql.append(' ');
					if (qualName!=null && !qualName.equals(EMPTY))
					{
						sql.append(qualName);
					}
					else if (dbColName!=null && !dbColName.equals(EMPTY))
					{
						if (entDBName!=null && !entDBName.equals(EMPTY))
							sql.append(entDBName);
						else
							sql.append(entName);
						sql.append('.');
						sql.append(dbColName);
					}
					else
						sql.append(name);
				}

				colIds[j++] = env[k].getColid();
				// COMMA goes between columns but not after the last column of the whole group,
				// since j counts across all entities.
				if (j<arrCount && fullTextSearch==null)
					sql.append(COMMA);
			}
		}

		sqlUnit.setColIds(colIds);
		sql.append(FROM);

		// Build outer joins
		AgMetaData metaOuter = buildOuterJoins(entities, entCount, nvHash);
		if( metaOuter != null )
		{
			fromOuterSyntax = metaOuter.getStringValue("FromOuterSyntax", "");
			outerTables = (Hashtable)metaOuter.getObjectValue("OuterTables");
		}
		// The outer-join FROM text comes first, and tables listed in OuterTables are left out of
		// the plain table list below.
		if( null != metaOuter && !fromOuterSyntax.equals(EMPTY))
		{
			sql.append(metaOuter.getStringValue("FromOuterSyntax",""));
			sql.append(COMMA);
		}

		// append table names to the FROM clause
		for ( i = 0; i < entCount; i++ )
		{
			if( fullTextSearch != null )
				continue;
			String[] aliases = entities[i].getAliases();
			String entName   = entities[i].getEntityName();
			String entDBName = entities[i].getDbTableName();
			String tblName = ((entDBName != null) && (!entDBName.equals(EMPTY))) ? entDBName : entName;

			//
			//* Append each of the aliases plus an extra table for that purpose
			//
			if (aliases != null)
			{
				for (int k = 0; k < aliases.length; k++)
				{
					if (!entName.equals(aliases[k]))
					{
						sql.append(' ');
						if (isUsedInOuter(aliases[k], outerTables))
							continue;
						sql.append(tblName);
						sql.append(' ');
						sql.append(aliases[k]);
						sql.append(COMMA);
					}
					else
					{
						if (isUsedInOuter(tblName, outerTables))
							continue;
						sql.append(tblName);
						sql.append(COMMA);
					}
				}
			}
			else
			{
				if (isUsedInOuter(tblName, outerTables))
					continue;
		        sql.append(' ');
				sql.append(tblName);
				sql.append(COMMA);
			}
		}

		// Removes the trailing COMMA, which is two characters, left by the last table appended.
		sql.setLength(sql.length()-2);

		if( null != metaOuter )
		{
			whereOuterSyntax = metaOuter.getStringValue("WhereOuterSyntax", "");
			if( !whereOuterSyntax.equals(EMPTY) )
			{
				// Once the outer-join condition opens the where clause, the expressions that
				// follow are joined with AND.
				sql.append(WHERE);
				sql.append(whereOuterSyntax);
				firstWhere = false;
			}
		}

		// Add where clause expressions to the SQL.  The where expressions
		// come from the entity itself and from the distribution of the
		// where clause
		for (i = 0; i < entCount; i++ )
		{
			ArrayList exprWhrs = entities[i].getWhereExprs();
			if( exprWhrs != null && exprWhrs.size() > 0 )
			{
				if (fullTextSearch==null)
				{
					if( firstWhere == true )
						sql.append( WHERE );
					else
						sql.append( AND );
					firstWhere = false;
				}

				for( int k=0; k < exprWhrs.size(); k++)
				{
					if (fullTextSearch==null)
					   sql.append('(');

					TreeExpression e = (TreeExpression) exprWhrs.get(k);
					int[] bindCols = e.getExpressionArgs();
					if (bindCols!=null)
					{
						if (finalBindCols==null)
							finalBindCols = bindCols;
						else
						{
							// Bind columns are concatenated in the order the expressions are
							// appended to the SQL, so the bind array follows the placeholder order
							// across all entities of the request.
							int[] newBindCols = new int[finalBindCols.length + bindCols.length];
							System.arraycopy(finalBindCols, 0, newBindCols, 0, finalBindCols.length);
							System.arraycopy(bindCols, 0, newBindCols, finalBindCols.length, bindCols.length);
							finalBindCols = newBindCols;
						}
					}

					if (fullTextSearch==null)
					{
						String andable = e.expressionToSyntax(true, profile);
						if ((null != bindCols) && (bindCols.length == 1) &&
						    entities[i].inPrimaryKey(e.getSplitColID()) &&
						    Constants.isEQType(e.getNodeType()) ) {
								// Records where this andable starts in the SQL and how long it is,
								// only for a single-bind equality on a primary key column.
								// Example: if the buffer is 120 characters long and the andable is
								// 10, offset 120 and length 10 are stored.
								sqlUnit.setAndableAttributes(sql.length(), andable.length(), e, profile);
						}
						sql.append(andable);
						sql.append(')');
						if ( k < exprWhrs.size()-1 )
							sql.append( AND );
					}
				}
			}
		}

		// Order by stuff
		ArrayList order = sqlUnit.getOrder();
		if (order!=null)
		{
			sql.append(ORDERBY);
			for (int k=0; k<order.size(); k++)
			{
				TreeExpression e = (TreeExpression) order.get(k);
				sql.append( e.expressionToSyntax(true,profile) );
				if ( k < order.size()-1 )
					sql.append( COMMA );
			}
		}

		if (fullTextSearch==null) {
			sqlUnit.setSql(sql.toString());
			// The order has been rendered into the SQL, so it is cleared from the unit; with
			// full-text search it stays on the unit.
			sqlUnit.setOrder( null );
		}

		sqlUnit.setColBinds(finalBindCols);
		sqlUnit.setObject(entities[0].getObject());
		m_sqlUnits.set(reqNumber-1, sqlUnit);

		return;
	}

	/**
	 * Builds the outer join meta data of the given entities.
	 * PvDatabase is called to generate the outer join syntax.
	 */
	private AgMetaData buildOuterJoins(Entity[] entities, int entCount, HashMap nvHash)
		throws AgoException {
		AgMetaData metaInput = null;

		for (int i = 0; i < entCount; i++)
		{
			ArrayList outers = entities[i].getOuterExprs();
			if (outers != null)
			{
				for (int k = 0; k < outers.size() ; k++)
				{
					TreeExpression e = (TreeExpression) outers.get(k);
					// Each outer-join expression is read as two name nodes, the head and the node
					// after it, giving the left and right columns.
					ExprName e1 = (ExprName) e.getHead();
					ExprName e2 = (ExprName) e1.getNext();
					String name1 = e1.getName();
					String name2 = e2.getName();

					Entity et1   = (Entity) nvHash.get(name1);
					Entity et2   = (Entity) nvHash.get(name2);
					String etName1 = et1.getEntityName();
					String etName2 = et2.getEntityName();
					String etDBName1 = et1.getDbTableName();
					String etDBName2 = et2.getDbTableName();
					String tblName1 = ((etDBName1 != null) && (!"".equals(etDBName1))) ? etDBName1 : etName1;
					String tblName2 = ((etDBName2 != null) && (!"".equals(etDBName2))) ? etDBName2 : etName2;

					// The alias is the part before the last dot; it stays blank when there is no
					// dot or the prefix equals the entity name. Example: "o.custid" on entity
					// Orders gives alias "o", and "Orders.custid" gives " ".
					int dot1 = name1.lastIndexOf('.');
					int dot2 = name2.lastIndexOf('.');
					String alias1 = " ";
					String alias2 = " ";
					if (dot1 != -1)
					{
						alias1 = name1.substring(0, dot1);
						if (etName1.equals(alias1))
							alias1 = " ";
					}
					if (dot2 != -1)
					{
						alias2 = name2.substring(0, dot2);
						if (etName2.equals(alias2))
							alias2 = " ";
					}

					String qualName1 = e1.getQualName();
					if (qualName1!=null && !qualName1.equals(EMPTY))
						name1 = qualName1;
					String qualName2 = e2.getQualName();
					if (qualName2!=null && !qualName2.equals(EMPTY))
						name2 = qualName2;

					if (metaInput == null)
					{
						metaInput = new AgMetaData();
						metaInput.setType("OUTERJOIN");
					}
					AgMetaData metaInfo = metaInput.addChild();
					metaInfo.setType("OUTERJOININFO");

					// Build meta data
					metaInfo.setValue("LeftTable", tblName1);
					metaInfo.setValue("LeftAlias", alias1);
					metaInfo.setValue("LeftColumn", name1);
					metaInfo.setValue("RightTable", tblName2);
					metaInfo.setValue("RightAlias", alias2);
					metaInfo.setValue("RightColumn", name2);
				}
			}
		}

		if (metaInput != null)
		{
			AgMetaData metaOutput;
			try {
    			metaOutput = PvDatabase.generateOuterJoinMeta(m_dbEnv, metaInput);
				return metaOutput;
			}
			catch (Exception e) {
				String msg  = e.getMessage();
				AgoException.rethrow(e, m_IC, 7, msg);
			}
		}

		return null;
	}

	private ExprName detectSplitRequests(ExprName[] nameRefs, HashMap nvHash,
												HashMap nvDupHash, Entity et)
		throws AgoException {
		ExprName e = null;

		int curRequestNumber = et.getRequestNumber();

		//
		//* Find the first name reference belonging to another request
		//
		for( int i=0; i < nameRefs.length; i++)
		{
			String colName = nameRefs[i].getName();
			Entity etRef   = getEntityFromExprName( colName, nvHash, nvDupHash );
			if( etRef.getRequestNumber() == curRequestNumber )
				continue;
			e = nameRefs[i];
			break;

		}

		return e;
	}

	private Entity getEntityFromExprName( String colName, HashMap nvHash,
											HashMap nvDupHash  )
		throws AgoException {
		//* Ambiguous column names are rejected with an exception
		//
		if( nvDupHash.containsKey( colName ) )
			throw new AgoException( null, m_IC, 8, colName, null );

		Entity etRef   = (Entity) nvHash.get( colName );
		if( etRef == null )
			throw new AgoException( null, m_IC, 3, colName, null);

		return etRef;
	}
	private boolean isUsedInOuter(String name, Hashtable outerNames)
	{
		if (outerNames== null)
			return false;
		if (outerNames.containsKey(name))
			return true;

		return false;
	}

	private boolean checkOperators(TreeExpression expr, Entity et)
	{
		// Extract opers from expression
		AgMetaData profile = et.getProfile();
		if ( expr.isExpressionLVC() )
		{
			AgMetaData supported = profile.findChild("SUPPORTED", null, null);

			Integer iLVCExprSupport   = null;
			iLVCExprSupport   = (Integer) supported.getProperty("ExpressionsWithLVC");

			// An expression containing an LVC needs ExpressionsWithLVC to be non-zero in the
			// SUPPORTED section.
			if (iLVCExprSupport == null || iLVCExprSupport.intValue() == 0 )
				return false;
		}

		String[] operRefs = expr.getExpressionOperators( profile );
		// "null" means that there were no operators in expression so
		// it's ok
		if (operRefs == null)
			return true;

		// Without a profile no operators are supported
		if( profile == null )
			return false;

		AgMetaData functions = profile.findChild("FUNCTIONS", null, null);
		if( functions == null )
			return false;

		// Check to see if it can be handled in RDBMS
		for( int i=0; i < operRefs.length; i++)
		{
			// Empty operator names are ignored. An operator absent from FUNCTIONS may still pass
			// through the LIKE capability checks.
			if( !operRefs[i].equals("") && null == functions.getProperty(operRefs[i]) )
			{
				if( false == checkOperatorsMore( operRefs[i], profile  ) )
					return false;
			}
		}

		return true;
	}

	private boolean checkOperatorsMore(String oper, AgMetaData profile)
	{
		boolean bReturn = false;
		AgMetaData supported = profile.findChild("SUPPORTED", null, null);

		Integer iLikeExprSupport = null;
		Integer iLikeEscapeSupport = null;

		iLikeExprSupport = (Integer) supported.getProperty("ExpressionsInLike");
		iLikeEscapeSupport = (Integer) supported.getProperty("EscapeInLike");

		// LIKEEXPR needs ExpressionsInLike set to 1, LIKEESCAPE needs EscapeInLike set to 1, and
		// LIKEEXPRESCAPE needs both. Any other operator missing from FUNCTIONS is unsupported.
		if( oper.equals("LIKEEXPR") )
		{
			if( iLikeExprSupport != null && iLikeExprSupport.intValue() == 1 )
				bReturn = true;
		}
		else if( oper.equals("LIKEESCAPE") )
		{
			if( iLikeEscapeSupport != null && iLikeEscapeSupport.intValue() == 1 )
				bReturn = true;
		}
		else if( oper.equals("LIKEEXPRESCAPE") &&
			iLikeEscapeSupport != null && iLikeEscapeSupport.intValue() == 1 &&
			iLikeExprSupport != null && iLikeExprSupport.intValue() == 1)
		{
				bReturn = true;
		}

		return bReturn;
	}

	/**
	 * Process Security expressions attached to any models or columns
	 */
	private boolean checkSecurityExpressions()
	{
		boolean bReturn = true;

		for (int k=0; k< m_entities.size(); k++)
		{
			Entity et = (Entity)m_entities.get(k);

			ArrayList exprWhrs = et.getWhereExprs();
			int size = exprWhrs.size();
			for (int i = 0; i < size; i++)
			{
				ExprName[] nameRefs = ((TreeExpression) exprWhrs.get(i)).getExpressionNameRefs();
				if (nameRefs==null)
				{
					// A name-free expression is a constant. True is dropped as a no-op, while
					// false or null ends both loops at once and the whole result becomes a single
					// empty SqlUnit.
					Boolean b = ((TreeExpression) exprWhrs.get(i)).evaluateExpressionBool( m_gt, null );
					if (b!=null && b.booleanValue())
					{
						// This is a no op
						exprWhrs.remove(i--);
						size--;
					}
					else
					{
						bReturn = false;
						i = size;
						k = m_entities.size();
					}
				}
				// Check new operators against profile
				else if ( checkOperators( (TreeExpression) exprWhrs.get(i), et) == false )
				{
					// An expression the entity's profile cannot execute is moved to the
					// after-where list and is later added to the request's SqlUnit where list.
					et.addExpressionAfterWhere( (TreeExpression) exprWhrs.get(i) );
					exprWhrs.remove(i--);
					size--;
				}
			}
		}

		return bReturn;
	}

	/**
	 * Process Where expressions linked to RDBMS
	 */
	private boolean checkWhere(TreeExpression e)
	{
		ExprName[] nameRefs = e.getExpressionNameRefs();
		if (nameRefs==null)
		{
			// Unlike the security check, a null result counts as passing here; only an explicit
			// false rejects the query.
			Boolean b = e.evaluateExpressionBool( m_gt, null );
			if (b!=null && !b.booleanValue())
				return false;
		}

		return true;
	}

	/**
	 * Must be -after- where distribution since we need to see
	 * which expressions were brought in this request time frame
	 */
	private void distributeExpressionsOrds( ArrayList vOrderBys, HashMap orderHash )
	{
		for( int i=0; i < vOrderBys.size(); i++)
		{
			// The map is keyed by the expression objects themselves, so only the same instances
			// from vOrderBys are found.
			Integer objInt = (Integer)orderHash.get( vOrderBys.get(i)  );
			if( null != objInt )
			{
				SqlUnit sqlUnit = (SqlUnit)m_sqlUnits.get(objInt.intValue()-1);
				if ( sqlUnit.getOrder() == null )
					sqlUnit.initOrder( 3 );
				sqlUnit.addOrder( vOrderBys.get(i) );
			}
		}
		return;
	}

	/**
	 * Distributes the andable where expressions to the entities or SqlUnits
	 * that can process them
	 */
	private boolean distributeExpressionsWhrs( ArrayList vAnds, HashMap nvHash,
												HashMap nvDupHash, int unitCount )
		throws AgoException {
		int type,i,j,etCount;
		Boolean b;

		boolean bReturn = true;
		ExprName eSplit = null;
		ExprName[] nameRefs = null;
		TreeExpression e = null;

		for( i=0; i < vAnds.size(); i++ )
		{
			//
			//* Throw an exception for unsupported node types
			//
			e = (TreeExpression) vAnds.get(i);
			type  = e.getNativeExpressionType();

			// Only native expression types 6 and 12 are accepted; any other type raises an
			// exception.
			if( type != 6 && type != 12 )
				throw new AgoException( m_IC, 9 );

			nameRefs = ((TreeExpression)vAnds.get(i)).getExpressionNameRefs();
			if( nameRefs != null )
			{
				//
				//* Note backwards looking, starting from the last
				//* Entity in the list
				//
				entityLoop:
				for( etCount=m_entities.size()-1; etCount >= 0 ; etCount-- )
				{
					Entity et = (Entity)m_entities.get(etCount);
					int reqNumber  = et.getRequestNumber();

					for( j=0; j < nameRefs.length; j++ )
					{
						String colName = nameRefs[j].getName();
						Entity etHash  = getEntityFromExprName( colName, nvHash, nvDupHash );
						if ( etHash.getRequestNumber() == reqNumber )
						{
							//
							//* Detect references to other requests
							//
							eSplit = detectSplitRequests( nameRefs, nvHash, nvDupHash, et );
							if( null == eSplit )
							{
								if ( checkOperators( (TreeExpression) vAnds.get(i), etHash) == true )
									et.addExpressionWhere( (TreeExpression) vAnds.get(i) );
								else
								{
									// Index reqNumber-1 is the request's own unit, so expressions
									// whose operators the database lacks go to that unit's where
									// list.
									SqlUnit sqlUnit = (SqlUnit)m_sqlUnits.get(reqNumber-1);
									if( sqlUnit.getWhere() == null )
										sqlUnit.initWhere(3);
									sqlUnit.addWhere( vAnds.get(i) );
								}
							}
							else
							{
								// When the names span requests, the join part is attached to this
								// entity if getExpressionJoin produces one; otherwise the whole
								// expression goes to the after-process unit.
								TreeExpression newAnd = ((TreeExpression)vAnds.get(i)).getExpressionJoin( eSplit );
								if( null != newAnd )
									et.addExpressionWhere( newAnd );
								else {
									SqlUnit sqlUnit = (SqlUnit)m_sqlUnits.get(unitCount-1);
									if( sqlUnit.getWhere() == null )
										sqlUnit.initWhere(5);
									sqlUnit.addWhere( vAnds.get(i) );
								}
							}
							// This "break" also terminates the entity loop once the
							// expression has been placed

							break entityLoop;
						}
					}
				}
				// etCount is below zero only when no entity matched any name, because a match
				// leaves the loop through break entityLoop.
				if (etCount < 0)
					throw new AgoException(m_IC, 4);
			}
			else
			{
				// A name-free expression that evaluates to false or null stops the distribution of
				// all remaining expressions, and the method still returns true.
				b = ((TreeExpression)vAnds.get(i)).evaluateExpressionBool( m_gt, null );
				if (b==null || b.booleanValue()==false)
				{
					bReturn = true;
					return bReturn;
				}
			}
		}

		return bReturn;
	}

	private HashMap orderByInHierarchy( ArrayList vOrderBys, HashMap nvHash,
										HashMap nvDupHash, int unitCount )
		throws AgoException {
		// Map of order by expressions to the number of the SqlUnit that handles them

		HashMap orderHash = new HashMap( 7 );

		for( int i=0; i < vOrderBys.size(); i++)
		{
			TreeExpression eRoot = (TreeExpression)vOrderBys.get(i);
			TreeExpression e = (TreeExpression)eRoot.getHead();
			ExprName[]nameRefs = e.getExpressionNameRefs();
			int exprType = e.getNodeType();


			if( null == nameRefs )
				throw new AgoException( m_IC, 5 );

			boolean bOrderIsExpression = false;
			if( Constants.isNameType(exprType) == false )
				bOrderIsExpression = true;

			for( int j=0; j < nameRefs.length; j++ )
			{
				String colName = nameRefs[j].getName();
				Entity etRef   = getEntityFromExprName( colName, nvHash, nvDupHash );

				if( bOrderIsExpression )
				{
					AgMetaData profile = etRef.getProfile();
					if( profile == null )
						break;

					AgMetaData supported = profile.findChild("SUPPORTED", null, null);

					Integer iSupport = null;
					iSupport   = (Integer) supported.getProperty("ExpressionsInOrderBy");

					if ( iSupport!=null && iSupport.intValue()==1 )
					{
						if ( checkOperators( (TreeExpression) vOrderBys.get(i), etRef) == false )
							break;
					}
					else
						break;
				}

				// An order expression is mapped only when unitCount is 2, meaning one request plus
				// the after-process unit. With more requests the map stays empty, becomes null,
				// and the caller sends every order expression to the last unit.
				if( unitCount == 2 ) // Special case when there are only 2 Units
					orderHash.put( eRoot, new Integer(1) );
			}
		}

		// A null "orderHash" makes the caller put all order by expressions
		// into the last component (SqlUnit)
		if( null != orderHash && orderHash.size() == 0 )
			orderHash = null;

		return orderHash;
	}
}
