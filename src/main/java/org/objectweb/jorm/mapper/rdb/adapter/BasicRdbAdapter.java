/*
 * Handles two field types, long and string. It turns them into SQL types, moves values between
 * them and JDBC statements and result sets, and builds single-level SELECT text for
 * RdbInheritanceQuery; NULL columns read back as the caller's default.
 */
package org.objectweb.jorm.mapper.rdb.adapter;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.jorm.mapper.rdb.adapter.api.JoinedTable;
import org.objectweb.jorm.mapper.rdb.adapter.api.RdbAdapter;
import org.objectweb.jorm.mapper.rdb.adapter.api.RdbAdapterException;
import org.objectweb.jorm.type.api.PTypeSpace;

/**
 * An adapter writing plain SQL, which H2, PostgreSQL and MariaDB all take.
 */
public class BasicRdbAdapter implements RdbAdapter {

  /**
   * Strings are VARCHAR of the given size, longs BIGINT; neither depends on the key flag or the
   * scale.
   */
  public String getSqlType(int typeCode, boolean key, int size, int scale)
      throws RdbAdapterException {
    // LONG gives BIGINT and STRING with size 64 gives VARCHAR(64); any other code throws from
    // getSqlTypeCode before a type is built.
    return getSqlTypeCode(typeCode, null) == Types.BIGINT ? "BIGINT" : "VARCHAR(" + size + ")";
  }

  /**
   * The code depends on the type code alone.
   */
  public int getSqlTypeCode(int typeCode, Object value) throws RdbAdapterException {
    if (typeCode == PTypeSpace.LONG.getTypeCode()) {
      return Types.BIGINT;
    }
    if (typeCode == PTypeSpace.STRING.getTypeCode()) {
      return Types.VARCHAR;
    }
    throw new RdbAdapterException("No SQL type for the type code " + typeCode);
  }

  public void setString(PreparedStatement ps, int index, String value) throws SQLException {
    ps.setString(index, value);
  }

  public void setLong(PreparedStatement ps, int index, long value) throws SQLException {
    ps.setLong(index, value);
  }

  public void setNull(PreparedStatement ps, int index, int sqlTypeCode) throws SQLException {
    ps.setNull(index, sqlTypeCode);
  }

  public String getString(ResultSet rs, int index, String defaultValue) throws SQLException {
    String value = rs.getString(index);
    return rs.wasNull() ? defaultValue : value;
  }

  public long getLong(ResultSet rs, int index, long defaultValue) throws SQLException {
    long value = rs.getLong(index);
    // wasNull tells a NULL column, which getLong reads as 0, apart from a stored 0.
    return rs.wasNull() ? defaultValue : value;
  }

  public String getQuery(String selectList, List<JoinedTable> tables, String where,
      boolean distinct, boolean forUpdate) {
    // Tables are joined by commas, so join conditions belong in where. For example, "a, pk" over
    // T1 and T2 with no where and forUpdate gives SELECT a, pk FROM T1, T2 FOR UPDATE.
    return "SELECT " + (distinct ? "DISTINCT " : "") + selectList
        + " FROM " + tables.stream().map(JoinedTable::getName).collect(Collectors.joining(", "))
        + (where == null ? "" : " WHERE " + where)
        + (forUpdate ? " FOR UPDATE" : "");
  }

  public String getColumnAliasExpr(String alias) {
    // The leading space lets it follow a column directly: pk then gives pk AS pk0.
    return " AS " + alias;
  }
}
