/*
 * Builds one SQL statement as text by appending fragments, in call order, to a single
 * StringBuilder; most methods return the builder so calls chain, and toString gives the result.
 * Each fragment brings its own leading space, so select("a","b").from("t").where().eq("x", 1)
 * reads "SELECT a,b FROM t WHERE x = 1". Values are appended as given, so string literals must go
 * through quote() first; like and regexp quote for themselves. The canCond flag records whether
 * the text so far ends a complete condition, and filterPattern and filterInt use it to decide on
 * AND or OR. Statement starters need an empty builder, and clear() makes it reusable.
 */
package psi.bioreactor.db;

import java.util.Collection;

import psi.bioreactor.core.common.CommonFilter;

public class SqlBuilder {
	public static final String JOIN_INNER = "INNER";
	public static final String JOIN_OUTER = "OUTER";
	public static final String JOIN_LEFT = "LEFT";
	public static final String JOIN_RIGHT = "RIGHT";
	private final StringBuilder bld = new StringBuilder();
	/**
	 * True right after a complete condition or a closing parenthesis; false after WHERE, AND, OR,
	 * NOT or other text that still needs a follower.
	 */
	private boolean canCond = false;

	private SqlBuilder strList(String... objs) {
		canCond = false;
		return objList((Object[]) objs);
	}

	private SqlBuilder strList(Collection<String> objs) {
		int i = 0;
		// Nulls are skipped and commas go only between written items, so ("a", null, "b") gives
		// "a,b" and an all-null list writes nothing.
		for (Object o : objs) {
			if (o != null) {
				bld.append(o).append(",");
				i++;
			}
		}
		if (i > 0) {
			// Drops the comma left after the last item.
			bld.setLength(bld.length() - 1);
		}
		canCond = false;
		return this;
	}

	private SqlBuilder objList(Object... objs) {
		int i = 0;
		for (Object o : objs) {
			if (o != null) {
				bld.append(o).append(",");
				i++;
			}
		}
		if (i > 0) {
			bld.setLength(bld.length() - 1);
		}
		canCond = false;
		return this;
	}

	public SqlBuilder select(String... columns) {
		// Both -1 here and 0 in selectDistinct mean no TOP; only a positive top writes one.
		return select(-1, false, columns);
	}

	public SqlBuilder select(int top, String... columns) {
		return select(top, false, columns);
	}

	public SqlBuilder selectDistinct(String... columns) {
		return select(0, true, columns);
	}

	public SqlBuilder selectDistinct(int top, String... columns) {
		return select(top, true, columns);
	}

	private SqlBuilder select(int top, boolean distinct, String... columns) {
		// A SELECT after existing text, as in a subquery opened by left(), gets a separating
		// space.
		if (bld.length() > 0) {
			bld.append(" ");
		}
		bld.append("SELECT");
		if (distinct) {
			bld.append(" DISTINCT");
		}
		if (top > 0) {
			// e.g. select(5, "a") gives "SELECT TOP 5 a".
			bld.append(" TOP ").append(top);
		}
		bld.append(" ");
		strList(columns);
		canCond = false;
		return this;
	}

	public SqlBuilder from(String tableName) {
		bld.append(" FROM ").append(tableName);
		canCond = false;
		return this;
	}

	public SqlBuilder innerJoin(String tableName) {
		return join(JOIN_INNER, tableName);
	}

	public SqlBuilder outerJoin(String tableName) {
		return join(JOIN_OUTER, tableName);
	}

	public SqlBuilder leftJoin(String tableName) {
		return join(JOIN_LEFT, tableName);
	}

	public SqlBuilder rightJoin(String tableName) {
		return join(JOIN_RIGHT, tableName);
	}

	private SqlBuilder join(final String type, String tableName) {
		bld.append(" ");
		switch (type) {
			case JOIN_INNER:
			case JOIN_OUTER:
			case JOIN_LEFT:
			case JOIN_RIGHT:
				bld.append(type);
				break;
			default:
				throw new IllegalArgumentException("join type");
		}
		bld.append(" JOIN ").append(tableName);
		canCond = false;
		return this;
	}

	public SqlBuilder on(String col1, String col2) {
		bld.append(" ON");
		// Yields " ON A.exp_id = E.exp_id"; col2 is written unquoted, so it is read as a column.
		eq(col1, col2);
		canCond = false;
		return this;
	}

	public SqlBuilder left() {
		// No space after an opening parenthesis, so nested calls give "((" and in("x", 1, 2) gives
		// " x IN (1,2)".
		if (bld.length() > 0 && bld.charAt(bld.length() - 1) != '(') {
			bld.append(" ");
		}
		bld.append("(");
		canCond = false;
		return this;
	}

	public SqlBuilder right() {
		bld.append(")");
		// A closed group counts as a finished condition, so a following filter gets AND or OR.
		canCond = true;
		return this;
	}

	public SqlBuilder where() {
		bld.append(" WHERE");
		canCond = false;
		return this;
	}

    public SqlBuilder where(String cond) {
		// A null or empty cond writes nothing and clears canCond, even if a condition was finished
		// before; and(cond) and or(cond) follow the same rule.
		canCond = cond != null && !cond.isEmpty();
		if (canCond) {
			bld.append(" WHERE ").append(cond);
		}
		return this;
	}

    public SqlBuilder and() {
		bld.append(" AND");
		canCond = false;
		return this;
	}

    public SqlBuilder and(String cond) {
		canCond = cond != null && !cond.isEmpty();
		if (canCond) {
			bld.append(" AND ").append(cond);
		}
		return this;
	}

    public SqlBuilder or() {
		bld.append(" OR");
		canCond = false;
		return this;
	}

    public SqlBuilder or(String cond) {
		canCond = cond != null && !cond.isEmpty();
		if (canCond) {
			bld.append(" OR ").append(cond);
		}
		return this;
	}

	public SqlBuilder eq(String col, Object arg) {
		return cond(col, "=", arg);
	}

	public SqlBuilder neq(String col, Object arg) {
		return cond(col, "!=", arg);
	}

	public SqlBuilder gt(String col, Object arg) {
		return cond(col, ">", arg);
	}

	public SqlBuilder gte(String col, Object arg) {
		return cond(col, ">=", arg);
	}

	public SqlBuilder lt(String col, Object arg) {
		return cond(col, "<", arg);
	}

	public SqlBuilder lte(String col, Object arg) {
		return cond(col, "<=", arg);
	}

	public SqlBuilder isNull(String col) {
		bld.append(" ").append(col).append(" IS NULL");
		canCond = true;
		return this;
	}

	public SqlBuilder like(String col, String text) {
		// The text is quoted here, so callers pass it raw.
		return cond(col, "LIKE", quote(text));
	}

	public SqlBuilder regexp(String col, String text) {
		return cond(col, "REGEXP", quote(text));
	}

	public SqlBuilder not() {
		bld.append(" NOT");
		canCond = false;
		return this;
	}

	public SqlBuilder lower(String col) {
		bld.append(" lower(").append(col).append(")");
		canCond = true;
		return this;
	}

	public SqlBuilder upper(String col) {
		bld.append(" upper(").append(col).append(")");
		canCond = true;
		return this;
	}

	public SqlBuilder plain(String plain) {
		bld.append(plain);
		// Raw text is appended with no leading space and is taken to end a condition.
		canCond = true;
		return this;
	}

	public SqlBuilder isNotNull(String col) {
		bld.append(" ").append(col).append(" IS NOT NULL");
		canCond = true;
		return this;
	}

	private SqlBuilder cond(String col, String cond, Object arg) {
		bld.append(" ");
		// arg is written through its toString, unquoted; eq("n", 3) gives " n = 3".
		bld.append(col).append(" ").append(cond).append(" ").append(arg);
		canCond = true;
		return this;
	}

	public SqlBuilder inAny(String col) {
		// Only the column and IN are written; the caller adds a list or subquery between left()
		// and right().
		bld.append(" ").append(col).append(" IN");
		canCond = true;
		return this;
	}

	public SqlBuilder in(String col, Object... args) {
		inAny(col);
		left();
		objList(args);
		right();
		return this;
	}

	/**
	 * from <= 0 means no lower bound. to < 0, to < from, or Integer.MAX_VALUE means no upper
	 * bound. (3, 10) gives " ( n >= 3 AND n <= 10)". (0, -1) gives " (1=1)", a condition that
	 * always holds, so a preceding and() stays valid.
	 */
	public SqlBuilder intRange(String col, int from, int to) {
		boolean isFrom = from > 0;
		boolean isTo = to >= 0 && to >= from && to != Integer.MAX_VALUE;
		left();
		if (isFrom) {
			gte(col, from);
		}
		if (isTo) {
			if (isFrom) {
				and();
			}
			lte(col, to);
		}
		if (!isFrom && !isTo) {
			bld.append("1=1");
		}
		right();
		return this;
	}

	/*
     SELECT
     column-list
     FROM
     table_name
     [WHERE condition]
     ORDER BY column_name {ASC|DESC}
     */
	public SqlBuilder orderBy(boolean asc, String... cols) {
		bld.append(" ORDER BY ");
		// The direction word is written once, after the whole list: orderBy(true, "a", "b") gives
		// " ORDER BY a,b ASC".
		strList(cols);
		bld.append(asc ? " ASC" : " DESC");
		return this;
	}

	public SqlBuilder groupBy(String... cols) {
		bld.append(" GROUP BY ");
		strList(cols);
		return this;
	}

	/*
     UPDATE table_name
     SET column1 = value1, column2 = value2...., columnN = valueN
     [ WHERE  CONDITION ] ;
     */
	public SqlBuilder update(String tableName) {
		// Statement starters must come first; reusing a builder needs clear().
		if (bld.length() > 0) {
			throw new IllegalStateException();
		}
		bld.append("UPDATE ").append(tableName);
		canCond = false;
		return this;
	}

	public SqlBuilder set(String[] cols, Object[] vals) {
		bld.append(" SET");
		// Row-value form: cols {a,b} and vals {1,2} give " SET (a,b) = (1,2)".
		columns(cols);
		bld.append(" =");
		updates(vals);
		canCond = false;
		return this;
	}

	public SqlBuilder set(String col, Object val) {
		// val is unquoted and the equals sign unspaced, so set("value", "-value") writes " SET
		// value=-value".
		bld.append(" SET ").append(col).append("=").append(val);
		canCond = false;
		return this;
	}

	public SqlBuilder updateSet(Collection<String> cols) {
		bld.append(" SET");
		columns(cols);
		bld.append(" =");
		// One ? per column, e.g. {a,b} gives " SET (a,b) = (?,?)", for binding as JDBC parameters.
		updates(cols.size());
		canCond = false;
		return this;
	}

	/*
     INSERT INTO table_name( column1, column2....columnN)
     VALUES ( value1, value2....valueN);
     [optiona list]:
     INSERT INTO table_name [ (column1, column2, column3,...columnN)]
     VALUES (value1, value2, value3,...valueN
     */
	public SqlBuilder insertInto(String tableName) {
		if (bld.length() > 0) {
			throw new IllegalStateException();
		}
		bld.append("INSERT INTO ").append(tableName);
		canCond = false;
		return this;
	}

	public SqlBuilder merge(String tableName) {
		if (bld.length() > 0) {
			throw new IllegalStateException();
		}
		bld.append("MERGE INTO ").append(tableName);
		canCond = false;
		return this;
	}

	public SqlBuilder key(String key) {
		// Written after MERGE INTO as " KEY(id)", naming the columns H2's MERGE matches on.
		bld.append(" KEY(").append(key).append(")");
		canCond = false;
		return this;
	}

	public SqlBuilder columns(String... columns) {
		left();
		strList(columns);
		right();
		canCond = false;
		return this;
	}

	public SqlBuilder columns(Collection<String> columns) {
		left();
		strList(columns);
		right();
		canCond = false;
		return this;
	}

	public SqlBuilder values(Object... values) {
		bld.append(" VALUES");
		return updates(values);
	}

	public SqlBuilder updates(Object... values) {
		left();
		objList(values);
		right();
		canCond = false;
		return this;
	}

	public SqlBuilder values(int count) {
		bld.append(" VALUES");
		return updates(count);
	}

	public SqlBuilder updates(int count) {
		left();
		// count 3 gives "(?,?,?)"; zero or a negative count gives "()".
		for (int i = 0; i < count; i++) {
			bld.append("?,");
		}
		if (count > 0) {
			bld.setLength(bld.length() - 1);
		}
		right();
		canCond = false;
		return this;
	}

	/*
     DELETE FROM table_name
     [WHERE condition];
     */
	public SqlBuilder deleteFrom(String tableName) {
		if (bld.length() > 0) {
			throw new IllegalStateException();
		}
		bld.append("DELETE FROM ").append(tableName);
		canCond = false;
		return this;
	}

	/**
	 * A null str yields the four letters null inside quotes.
	 */
	public String quote(String str) {
		// embedded quotes are doubled so the literal cannot be broken out of
		return "'" + (str == null ? null : str.replace("'", "''")) + "'";
	}

	public String col(String tabName, String colName) {
		// A plain dot join; nothing is quoted.
		return tabName + "." + colName;
	}

	public SqlBuilder createTable(String tableName, boolean ifNotExits) {
		if (bld.length() > 0) {
			throw new IllegalStateException();
		}
		// CACHED is H2 syntax; PostgresSchema removes it when running the statement.
		bld.append("CREATE CACHED TABLE ");
		if (ifNotExits) {
			bld.append("IF NOT EXISTS ");
		}
		bld.append(tableName);
		canCond = false;
		return this;
	}

	public SqlBuilder createIndex(String indexName, String tableName, boolean ifNotExits) {
		if (bld.length() > 0) {
			throw new IllegalStateException();
		}
		bld.append("CREATE INDEX ");
		if (ifNotExits) {
			bld.append("IF NOT EXISTS ");
		}
		bld.append(indexName).append(" ON ").append(tableName);
		canCond = false;
		return this;
	}

	public boolean isEmpty() {
		return bld.length() == 0;
	}

	public boolean canCond() {
		return canCond;
	}

	/**
	 * Is the query string just like ;   ;;  ()   ()))   ;\n  ...
	 *
	 * @return true if it contains no letters
	 */
	public boolean isDummy() {
		for (int i = 0; i < bld.length(); i++) {
			char c = bld.charAt(i);
			// An empty builder has no letters, so it also counts as dummy.
			if (Character.isLetter(c)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * @param filter   common filter
	 * @param colName  column to compare
	 * @return cond like (lower(col) REGEXP 'text') or (lower(col) = 'text')
	 */
	public SqlBuilder filterPattern(CommonFilter filter, String colName) {
		String defColName = filter.getDefaultColumn();  // i.e. the column used when full text
		// In full-text mode the text comes from the default column's field but is still compared
		// against colName, so one text can be tried on several columns joined by OR.
		String fldFrom = filter.isFullText() ? defColName : colName;  // get the filterfield name
		String filterStr = filter.getTextFilter(fldFrom);
		Boolean useRegExp = filter.getUseRegEx(fldFrom);

		if (filterStr != null && !filterStr.isEmpty()) {
			// A connector is added only after a finished condition; straight after where() or
			// and() none is needed.
			if (canCond()) {
				if (filter.isFullText()) {
					or();
				} else {
					and();
				}
			}
			// Both the text and the column are lowercased, so matching ignores case.
			String expr = filterStr.toLowerCase();
			String col = "lower("+colName+")";
			// Only an explicit false gives an exact match; null or true uses REGEXP, whose text
			// regexp() quotes.
			if (useRegExp != null && !useRegExp) {
				eq(col, quote(expr));
			} else {
				regexp(col, expr);
			}
		}
		return this;
	}

	/**
	 * @param filter  common filter
	 * @param colName column to compare
	 * @return cond like (col = 12)
	 */
	public SqlBuilder filterInt(CommonFilter filter, String colName) {
		String defColName = filter.getDefaultColumn();  // i.e. the column used when full text
		String colFrom = filter.isFullText() ? defColName : colName;  // get the filterfield name
		Integer filterInt = filter.getIntFilter(colFrom);
		// No int filter for the field leaves the builder unchanged.
		if (filterInt == null) {
			return this;
		}
		try {
			if (canCond()) {
				if (filter.isFullText()) {
					or();
				} else {
					and();
				}
			}
			eq(colName, filterInt);
		} catch (NumberFormatException e) {
		}
		return this;
	}

	@Override
	public String toString() {
		return bld.toString();
	}

	public void clear() {
		// Keeps the buffer's capacity while letting a new statement start.
		bld.setLength(0);
		canCond = false;
	}
}
