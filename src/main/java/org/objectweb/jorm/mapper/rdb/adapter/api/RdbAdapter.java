package org.objectweb.jorm.mapper.rdb.adapter.api;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.List;

/**
 * Writes the SQL of a relational database and moves values in and out of its statements.
 */
public interface RdbAdapter {

  /**
   * @return the SQL column type of a field type (a type code of the type space).
   */
  String getSqlType(int typeCode, boolean key, int size, int scale) throws RdbAdapterException;

  /**
   * @return the java.sql.Types code of a field type (a type code of the type space).
   */
  int getSqlTypeCode(int typeCode, Object value) throws RdbAdapterException;

  void setString(PreparedStatement ps, int index, String value) throws SQLException;

  void setLong(PreparedStatement ps, int index, long value) throws SQLException;

  void setNull(PreparedStatement ps, int index, int sqlTypeCode) throws SQLException;

  /**
   * @return the value of the column, or the given default when it is SQL NULL.
   */
  String getString(ResultSet rs, int index, String defaultValue) throws SQLException;

  /**
   * @return the value of the column, or the given default when it is SQL NULL.
   */
  long getLong(ResultSet rs, int index, long defaultValue) throws SQLException;

  /**
   * @param where the where clause, or null for none.
   */
  String getQuery(String selectList, List<JoinedTable> tables, String where, boolean distinct,
      boolean forUpdate);

  /**
   * @return what gives the column before it the alias.
   */
  String getColumnAliasExpr(String alias);
}
