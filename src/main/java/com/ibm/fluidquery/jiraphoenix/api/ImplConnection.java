/*
 * Provides a small JDBC connection over a loaded schema. createStatement and getMetaData return
 * dynamic proxies whose few handled methods call back into this class, and every other JDBC call
 * throws. A query is matched against one SELECT pattern, its table and columns are looked up among
 * the entries that loadTables produces, and the data source runs it as a Query. The rows are
 * copied into an in-memory CachedRowSet, with each JSON value converted to the Java type of its
 * column's SQL type. open must be called with the data source and schema before any statement
 * runs.
 */
package com.ibm.fluidquery.jiraphoenix.api;

import com.fasterxml.jackson.databind.JsonNode;
import com.ibm.fluidquery.jdbc.base.BaseConnectionInternal;
import com.ibm.fluidquery.jdbc.extensions.DDBulkLoad;
import com.ibm.fluidquery.jdbc.pxrest.adapter.RestDataSource;
import com.ibm.fluidquery.jiraphoenix.api.core.SkipTakePlan;
import com.ibm.fluidquery.jiraphoenix.api.data.Value;
import com.ibm.fluidquery.jiraphoenix.api.io.ResultReader;
import com.ibm.fluidquery.jiraphoenix.api.metadata.ColumnMetadata;
import com.ibm.fluidquery.jiraphoenix.api.metadata.NameMapper;
import com.ibm.fluidquery.jiraphoenix.api.query.Query;
import com.ibm.fluidquery.jiraphoenix.api.schematool.SchemaEntry;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.*;
import java.time.LocalDate;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetMetaDataImpl;
import javax.sql.rowset.RowSetProvider;

/**
 * A connection of a PhoenixDriver. Its statements run the plain SQL of this engine stand-in:
 * SELECT * | col, ... FROM [schema.]table [LIMIT n [OFFSET m]]; its metadata answers the driver's
 * name and version, the schema's version and its tables. Everything else is not supported.
 */
public abstract class ImplConnection implements Connection, BaseConnectionInternal {
  /** Error code of a table or column the schema does not hold. */
  public static final int UNKNOWN_NAME = 6003;
  /** Error code of SQL this engine does not run. */
  public static final int UNSUPPORTED_SQL = 6004;

  /**
   * The groups are 1 the select list, 2 an optional schema, 3 the table, 4 LIMIT and 5 OFFSET;
   * names are word characters with $ and ~, or text in double quotes. OFFSET is accepted only
   * after LIMIT. For example, "select a, b from s.t limit 10 offset 20" yields "a, b", s, t, 10
   * and 20.
   */
  private static final Pattern SELECT = Pattern.compile(
      "\\s*SELECT\\s+(\\*|.+?)\\s+FROM\\s+(?:(\"[^\"]+\"|[\\w$~]+)\\.)?(\"[^\"]+\"|[\\w$~]+)"
          + "(?:\\s+LIMIT\\s+(\\d+)(?:\\s+OFFSET\\s+(\\d+))?)?\\s*;?\\s*",
      Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
  /**
   * Accepts an ISO date-time with optional three-digit milliseconds and an offset written in any
   * of the forms XXX, XX or X.
   */
  private static final DateTimeFormatter TIMESTAMP = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss[.SSS][XXX][XX][X]");

  private DataSource dataSource;
  private BaseAdapter schema;
  /**
   * Once true it never resets, and checkOpen then rejects new statements, metadata and queries.
   */
  private boolean closed;
  private final DDBulkLoad bulkLoad = new DDBulkLoad(this);

  public abstract String getDriverName();

  /** The SQL name of a java.sql.Types code. */
  public abstract String getTypeName(int typeId);

  /**
   * Package-private; it must run before any statement or metadata call, since those read both
   * fields.
   */
  void open(final DataSource ds, final BaseAdapter loaded) {
    this.dataSource = ds;
    this.schema = loaded;
  }

  @Override
  public DDBulkLoad getBulkLoad() {
    return bulkLoad;
  }

  @Override
  public void close() {
    // The data source is released only on the first close and only if it is a REST data source;
    // later calls just leave closed true.
    if (!closed && dataSource instanceof RestDataSource) {
      dataSource.getAdapterBinding().getHandlerFactory().release((RestDataSource) dataSource);
    }
    closed = true;
  }

  @Override
  public boolean isClosed() {
    return closed;
  }

  @Override
  public Statement createStatement() throws SQLException {
    checkOpen();
    // A one-element array so the lambda can change the flag; it belongs to this statement only and
    // is read by isClosed.
    final boolean[] statementClosed = { false };
    return proxy(Statement.class, (method, args) -> {
      switch (method) {
      case "executeQuery":
        return executeQuery((String) args[0]);
      case "close":
        statementClosed[0] = true;
        return null;
      case "isClosed":
        return statementClosed[0];
      default:
        throw unsupported();
      }
    });
  }

  @Override
  public DatabaseMetaData getMetaData() throws SQLException {
    checkOpen();
    return proxy(DatabaseMetaData.class, (method, args) -> {
      switch (method) {
      case "getDriverName":
        return getDriverName();
      case "getDriverVersion":
        // For example, adapter version 1.2 with build b7 gives "1.2 (b7)".
        return dataSource.getAdapter().getAdapterVersion() + " (" + schema.getBuildId() + ")";
      case "getDatabaseProductVersion":
        return schema.getVersion();
      case "getDatabaseMajorVersion":
        return schema.getMajorVersion();
      case "getTables":
        // JDBC passes catalog, schema pattern, table pattern and types; here the catalog and types
        // arguments are ignored.
        return getTables((String) args[1], (String) args[2]);
      default:
        throw unsupported();
      }
    });
  }

  private interface Answer {
    Object answer(String method, Object[] args) throws SQLException;
  }

  /**
   * Object methods are answered here: equals is identity, hashCode is the identity hash, and
   * toString is a label such as "Statement of" followed by the driver name. Every interface method
   * goes to answer by name only, so overloads share one case.
   */
  private <T> T proxy(final Class<T> type, final Answer answer) {
    final InvocationHandler handler = (p, method, args) -> {
      if (method.getDeclaringClass() == Object.class) {
        switch (method.getName()) {
        case "equals":
          return p == args[0];
        case "hashCode":
          return System.identityHashCode(p);
        default:
          return type.getSimpleName() + " of " + getDriverName();
        }
      }
      return answer.answer(method.getName(), args);
    };
    return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] { type }, handler));
  }

  private void checkOpen() throws SQLException {
    if (closed) {
      // 08003 is the standard SQLState for a connection that does not exist.
      throw new SQLException("The connection is closed.", "08003");
    }
  }

  private static SQLException unsupported() {
    return new SQLFeatureNotSupportedException();
  }

  private static SQLException error(final QueryException e) {
    // HY000 is the general-error SQLState; the QueryException's code becomes the vendor code and
    // the exception is kept as the cause.
    return new SQLException(e.getMessage(), "HY000", e.getCode(), e);
  }

  /**
   * Rebuilt on every call, so each query and metadata lookup sees the schema's current tables.
   */
  private List<SchemaEntry> entries() {
    final ArrayList<SchemaEntry> entries = new ArrayList<SchemaEntry>();
    schema.loadTables(dataSource, entries);
    return entries;
  }

  private ResultSet getTables(final String schemaPattern, final String tablePattern) throws SQLException {
    // All five columns are VARCHAR; TABLE_CAT and REMARKS are always null, and every entry has
    // type TABLE.
    final String[] names = { "TABLE_CAT", "TABLE_SCHEM", "TABLE_NAME", "TABLE_TYPE", "REMARKS" };
    final int[] types = new int[names.length];
    java.util.Arrays.fill(types, Types.VARCHAR);
    final CachedRowSet rows = newRowSet(names, types);
    for (final SchemaEntry e : entries()) {
      if (like(e.getSchemaName(), schemaPattern) && like(e.getTableName(), tablePattern)) {
        insert(rows, new Object[] { null, e.getSchemaName(), e.getTableName(), "TABLE", null });
      }
    }
    // Puts the cursor back before the first row, so the caller's first next() returns row one.
    rows.beforeFirst();
    return rows;
  }

  /** SQL LIKE with % and _; a null pattern matches all. */
  private static boolean like(final String name, final String pattern) {
    if (pattern == null) {
      return true;
    }
    final StringBuilder regex = new StringBuilder();
    for (final char c : pattern.toCharArray()) {
      // Every other character is quoted, so "A_B%" behaves as A.B.* and a dot in a name is
      // literal; matching is case-sensitive and offers no escape for % or _.
      regex.append(c == '%' ? ".*" : c == '_' ? "." : Pattern.quote(String.valueOf(c)));
    }
    return name.matches(regex.toString());
  }

  private static String unquote(final String name) {
    // Drops the first and last character of a name that starts with a double quote, so "My Table"
    // in quotes gives My Table; unquoted names pass through unchanged.
    return name != null && name.startsWith("\"") ? name.substring(1, name.length() - 1) : name;
  }

  private ResultSet executeQuery(final String sql) throws SQLException {
    checkOpen();
    final Matcher m = SELECT.matcher(sql);
    // Any SQL other than this one SELECT form fails with UNSUPPORTED_SQL.
    if (!m.matches()) {
      throw error(ErrorFactory.create(UNSUPPORTED_SQL, sql));
    }
    final String schemaName = unquote(m.group(2));
    final String tableName = unquote(m.group(3));
    Operation table = null;
    // Table and schema names compare case-insensitively and the first matching entry wins; without
    // a schema name, any schema matches.
    for (final SchemaEntry e : entries()) {
      if (e.getTableName().equalsIgnoreCase(tableName)
          && (schemaName == null || e.getSchemaName().equalsIgnoreCase(schemaName))) {
        table = e.getOperation();
        break;
      }
    }
    if (table == null) {
      throw error(ErrorFactory.create(UNKNOWN_NAME, schemaName == null ? tableName : schemaName + '.' + tableName));
    }
    final NameMapper mapper = dataSource.getAdapterBinding().getNameMapper();
    final List<QueryTarget> select = new ArrayList<QueryTarget>();
    // * selects every column of the operation, in its stored order.
    if (m.group(1).equals("*")) {
      for (final ColumnMetadata col : table.getColumns()) {
        select.add(new QueryTarget(col));
      }
    } else {
      // A plain comma split, so a select item cannot be an expression or a quoted name that
      // contains a comma.
      for (final String item : m.group(1).split(",")) {
        ColumnMetadata found = null;
        for (final ColumnMetadata col : table.getColumns()) {
          // Compares case-insensitively against the mapped column names; the loop does not stop at
          // a match, so the last matching column wins.
          if (mapper.getColumnName(col).equalsIgnoreCase(unquote(item.trim()))) {
            found = col;
          }
        }
        if (found == null) {
          throw error(ErrorFactory.create(UNKNOWN_NAME, item.trim()));
        }
        select.add(new QueryTarget(found));
      }
    }
    final QuerySource source = new QuerySource(table);
    // No LIMIT means no plan and all rows. Otherwise the plan gets OFFSET (0 if absent) and then
    // LIMIT, tied to the first selected column.
    final SkipTakePlan plan = m.group(4) == null ? null
        : new SkipTakePlan(source, select.get(0), new QueryOptions(), null,
            m.group(5) == null ? 0 : Integer.parseInt(m.group(5)), Integer.parseInt(m.group(4)), false);
    final String[] names = new String[select.size()];
    final int[] types = new int[select.size()];
    for (int i = 0; i < names.length; i++) {
      final ColumnMetadata col = select.get(i).getColumn();
      names[i] = mapper.getColumnName(col);
      // Each column's JDBC type comes from the adapter's type system by its type name; the row set
      // declares these types and toSql converts values to them.
      types[i] = dataSource.getAdapter().getTypeSystem().getTypeId(col.getTypeName());
    }
    final CachedRowSet rows = newRowSet(names, types);
    // try-with-resources closes the reader on every path, including when a row fails.
    try (ResultReader reader = dataSource.execute(new Query(source, select, plan), 0, false)) {
      while (reader.next()) {
        final Object[] values = new Object[names.length];
        for (int i = 0; i < names.length; i++) {
          // Values are looked up by the column's own name, not by its mapped SQL name; a missing
          // value becomes SQL NULL.
          final Value v = reader.getRowData().find(select.get(i).getColumn().getName());
          values[i] = v == null ? null : toSql(v.getValue(), types[i]);
        }
        insert(rows, values);
      }
    } catch (final QueryException e) {
      throw error(e);
    }
    rows.beforeFirst();
    return rows;
  }

  /** A JSON value as the Java value of an SQL type; text for what it cannot convert. */
  private static Object toSql(final JsonNode node, final int type) {
    // Null, JSON null and missing nodes all become SQL NULL.
    if (node == null || node.isNull() || node.isMissingNode()) {
      return null;
    }
    // Objects and arrays come back as their JSON text, whatever the column type.
    if (!node.isValueNode()) {
      return node.toString();
    }
    switch (type) {
    case Types.TINYINT:
    case Types.SMALLINT:
    case Types.INTEGER:
      // asInt does not fail on text that is not a number; it gives 0 instead.
      return node.asInt();
    case Types.BIGINT:
      return node.asLong();
    case Types.BOOLEAN:
    case Types.BIT:
      return node.asBoolean();
    case Types.REAL:
    case Types.FLOAT:
    case Types.DOUBLE:
      return node.asDouble();
    case Types.DECIMAL:
    case Types.NUMERIC:
      // Text that is not a number throws NumberFormatException here.
      return new BigDecimal(node.asText());
    case Types.DATE:
      // Only the first ten characters are parsed, so the date part of a full timestamp is used;
      // text shorter than ten characters throws.
      return java.sql.Date.valueOf(LocalDate.parse(node.asText().substring(0, 10)));
    case Types.TIMESTAMP:
    case Types.TIMESTAMP_WITH_TIMEZONE:
      // The text must be in the TIMESTAMP form and include an offset; anything else throws
      // DateTimeParseException.
      return Timestamp.from(OffsetDateTime.parse(node.asText(), TIMESTAMP).toInstant());
    default:
      return node.asText();
    }
  }

  private CachedRowSet newRowSet(final String[] names, final int[] types) throws SQLException {
    final RowSetMetaDataImpl md = new RowSetMetaDataImpl();
    md.setColumnCount(names.length);
    // Columns are numbered from 1. Each gets its name as the label too, its type code, the SQL
    // type name from getTypeName, and is marked nullable.
    for (int i = 0; i < names.length; i++) {
      md.setColumnName(i + 1, names[i]);
      md.setColumnLabel(i + 1, names[i]);
      md.setColumnType(i + 1, types[i]);
      md.setColumnTypeName(i + 1, getTypeName(types[i]));
      md.setNullable(i + 1, ResultSetMetaData.columnNullable);
    }
    final CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
    rows.setMetaData(md);
    return rows;
  }

  private static void insert(final CachedRowSet rows, final Object[] values) throws SQLException {
    rows.last();
    // Each value is set on the insert row, nulls through updateNull; insertRow then adds the row,
    // and moveToCurrentRow leaves the insert row.
    rows.moveToInsertRow();
    for (int i = 0; i < values.length; i++) {
      if (values[i] == null) {
        rows.updateNull(i + 1);
      } else {
        rows.updateObject(i + 1, values[i]);
      }
    }
    rows.insertRow();
    rows.moveToCurrentRow();
  }

  /**
   * This and every JDBC method below throw SQLFeatureNotSupportedException, apart from the
   * client-info setters.
   */
  @Override
  public PreparedStatement prepareStatement(final String a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public CallableStatement prepareCall(final String a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public String nativeSQL(final String a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public void setAutoCommit(final boolean a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean getAutoCommit() throws SQLException {
    throw unsupported();
  }

  @Override
  public void commit() throws SQLException {
    throw unsupported();
  }

  @Override
  public void rollback() throws SQLException {
    throw unsupported();
  }

  @Override
  public void setReadOnly(final boolean a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean isReadOnly() throws SQLException {
    throw unsupported();
  }

  @Override
  public void setCatalog(final String a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public String getCatalog() throws SQLException {
    throw unsupported();
  }

  @Override
  public void setTransactionIsolation(final int a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public int getTransactionIsolation() throws SQLException {
    throw unsupported();
  }

  @Override
  public SQLWarning getWarnings() throws SQLException {
    throw unsupported();
  }

  @Override
  public void clearWarnings() throws SQLException {
    throw unsupported();
  }

  @Override
  public Statement createStatement(final int a0, final int a1) throws SQLException {
    throw unsupported();
  }

  @Override
  public PreparedStatement prepareStatement(final String a0, final int a1, final int a2) throws SQLException {
    throw unsupported();
  }

  @Override
  public CallableStatement prepareCall(final String a0, final int a1, final int a2) throws SQLException {
    throw unsupported();
  }

  @Override
  public Map<String, Class<?>> getTypeMap() throws SQLException {
    throw unsupported();
  }

  @Override
  public void setTypeMap(final Map<String, Class<?>> a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public void setHoldability(final int a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public int getHoldability() throws SQLException {
    throw unsupported();
  }

  @Override
  public Savepoint setSavepoint() throws SQLException {
    throw unsupported();
  }

  @Override
  public Savepoint setSavepoint(final String a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public void rollback(final Savepoint a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public void releaseSavepoint(final Savepoint a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public Statement createStatement(final int a0, final int a1, final int a2) throws SQLException {
    throw unsupported();
  }

  @Override
  public PreparedStatement prepareStatement(final String a0, final int a1, final int a2, final int a3) throws SQLException {
    throw unsupported();
  }

  @Override
  public CallableStatement prepareCall(final String a0, final int a1, final int a2, final int a3) throws SQLException {
    throw unsupported();
  }

  @Override
  public PreparedStatement prepareStatement(final String a0, final int a1) throws SQLException {
    throw unsupported();
  }

  @Override
  public PreparedStatement prepareStatement(final String a0, final int[] a1) throws SQLException {
    throw unsupported();
  }

  @Override
  public PreparedStatement prepareStatement(final String a0, final String[] a1) throws SQLException {
    throw unsupported();
  }

  @Override
  public Clob createClob() throws SQLException {
    throw unsupported();
  }

  @Override
  public Blob createBlob() throws SQLException {
    throw unsupported();
  }

  @Override
  public NClob createNClob() throws SQLException {
    throw unsupported();
  }

  @Override
  public SQLXML createSQLXML() throws SQLException {
    throw unsupported();
  }

  @Override
  public boolean isValid(final int a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public void setClientInfo(final String a0, final String a1) throws SQLClientInfoException {
    // The signature of setClientInfo allows only SQLClientInfoException, so that is what it
    // throws.
    throw new SQLClientInfoException();
  }

  @Override
  public void setClientInfo(final Properties a0) throws SQLClientInfoException {
    throw new SQLClientInfoException();
  }

  @Override
  public String getClientInfo(final String a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public Properties getClientInfo() throws SQLException {
    throw unsupported();
  }

  @Override
  public Array createArrayOf(final String a0, final Object[] a1) throws SQLException {
    throw unsupported();
  }

  @Override
  public Struct createStruct(final String a0, final Object[] a1) throws SQLException {
    throw unsupported();
  }

  @Override
  public void setSchema(final String a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public String getSchema() throws SQLException {
    throw unsupported();
  }

  @Override
  public void abort(final Executor a0) throws SQLException {
    throw unsupported();
  }

  @Override
  public void setNetworkTimeout(final Executor a0, final int a1) throws SQLException {
    throw unsupported();
  }

  @Override
  public int getNetworkTimeout() throws SQLException {
    throw unsupported();
  }

  @Override
  public <T> T unwrap(final Class<T> a0) throws SQLException {
    // unwrap and isWrapperFor also throw, so callers cannot reach this class through them.
    throw unsupported();
  }

  @Override
  public boolean isWrapperFor(final Class<?> a0) throws SQLException {
    throw unsupported();
  }
}
