/*
 * Serves as the single registry for the adapter's type names. It keeps two maps: lower-cased name
 * to java.sql.Types code, and code to the first name registered for it. Lookups strip size and
 * flags and lower-case the text before searching. Unknown names fall back to VARCHAR. RestColumn
 * and RestOperation use it both to parse the model's type text and to write it back.
 */
package com.ibm.fluidquery.jdbc.pxrest.adapter;

import com.ibm.fluidquery.jiraphoenix.api.type.TypeSystem;

import java.sql.Types;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The SQL types of the REST adapter: type names and their java.sql.Types codes. A name may carry
 * a size and flags, "varchar(40),#key"; an unknown name is VarChar.
 */
public class PhoenixTypes extends TypeSystem<RestTypeInfo> {
  public static final PhoenixTypes instance = new PhoenixTypes();

  /**
   * Keys are lower-case, so lookups ignore case.
   */
  private final Map<String, Integer> ids = new LinkedHashMap<String, Integer>();
  /**
   * Uses putIfAbsent, so the first name added for a code wins: "Guid" keeps Types.CHAR named
   * "Char", and getTypeName("guid") gives "Char".
   */
  private final Map<Integer, String> names = new LinkedHashMap<Integer, String>();

  private PhoenixTypes() {
    add("VarChar", Types.VARCHAR);
    add("Char", Types.CHAR);
    add("LongVarChar", Types.LONGVARCHAR);
    add("Integer", Types.INTEGER);
    add("SmallInt", Types.SMALLINT);
    add("TinyInt", Types.TINYINT);
    add("BigInt", Types.BIGINT);
    add("Boolean", Types.BOOLEAN);
    add("Double", Types.DOUBLE);
    add("Float", Types.REAL);
    add("Decimal", Types.DECIMAL);
    add("Date", Types.DATE);
    add("Time", Types.TIME);
    add("Timestamp", Types.TIMESTAMP);
    add("TimestampWithTimezone", Types.TIMESTAMP_WITH_TIMEZONE);
    add("Binary", Types.BINARY);
    add("VarBinary", Types.VARBINARY);
    add("LongVarBinary", Types.LONGVARBINARY);
    add("Guid", Types.CHAR);
    add("JSON", Types.LONGNVARCHAR);
    // "int" is only an alias for reading; it never comes out of names.
    ids.put("int", Types.INTEGER);
  }

  private void add(final String name, final int id) {
    ids.put(name.toLowerCase(), id);
    names.putIfAbsent(id, name);
  }

  @Override
  public RestTypeInfo getType(final int typeId) {
    final String name = names.getOrDefault(typeId, "VarChar");
    // The result is a lambda, so RestTypeInfo's single method returns the name; an unknown code is
    // named VarChar.
    return () -> name;
  }

  @Override
  public int getTypeId(final String name) {
    // "VARCHAR(40),#key" becomes "varchar", which maps to Types.VARCHAR; "text" is not in the map
    // and also gives VARCHAR.
    return ids.getOrDefault(baseName(name).toLowerCase(), Types.VARCHAR);
  }

  /** The SQL name a type text names, e.g. "VarChar" for "varchar(40),#key". */
  public String getTypeName(final String text) {
    // Every code in ids, including the VARCHAR fallback, has an entry in names, so this never
    // returns null.
    return names.get(getTypeId(text));
  }

  /** The type text without its size and flags. */
  static String baseName(final String text) {
    // Cuts at the first "(" or comma: "decimal(10,2)" and "varchar,#key" give "decimal" and
    // "varchar".
    return text.replaceAll("[(,].*", "").trim();
  }

  /** The types whose size is part of their name. */
  static boolean isSized(final int typeId) {
    // Only these types get a "(size)" when written back; other types drop their size.
    switch (typeId) {
    case Types.VARCHAR:
    case Types.CHAR:
    case Types.BINARY:
    case Types.VARBINARY:
    case Types.DECIMAL:
      return true;
    default:
      return false;
    }
  }
}
