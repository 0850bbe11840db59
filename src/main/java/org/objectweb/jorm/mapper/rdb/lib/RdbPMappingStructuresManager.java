package org.objectweb.jorm.mapper.rdb.lib;

import java.sql.Connection;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;

import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PMapper;
import org.objectweb.jorm.api.PMappingStructuresManager;

/**
 * Collects the table columns of the classes of an RDB mapper, and creates the tables.
 * The columns of a class count once the class is defined; a column that two classes declare
 * is made once.
 */
public class RdbPMappingStructuresManager implements PMappingStructuresManager {
  private final PMapper mapper;
  /** The {table, column, SQL type} of each class declared and not yet defined. */
  private final Map<String, List<String[]>> declaredColumns = new HashMap<>();
  /** The SQL type of each column, by table and column. */
  private final Map<String, Map<String, String>> tables = new LinkedHashMap<>();

  public RdbPMappingStructuresManager(PMapper mapper) {
    this.mapper = mapper;
  }

  public PMapper getPMapper() {
    return mapper;
  }

  public void declareClass(String className) {
    declaredColumns.put(className, new ArrayList<>());
  }

  /**
   * @param columnFlags the flags of the column as the mapping gives them; the tables made here
   *     take the column names and SQL types alone.
   */
  public void addTableColumn(String className, String table, String column, String sqlType,
      boolean... columnFlags) throws PException {
    getDeclaredColumns(className).add(new String[] {table, column, sqlType});
  }

  public void classDefined(String className) throws PException {
    for (String[] column : getDeclaredColumns(className)) {
      tables.computeIfAbsent(column[0], t -> new LinkedHashMap<>()).putIfAbsent(column[1], column[2]);
    }
    declaredColumns.remove(className);
  }

  private List<String[]> getDeclaredColumns(String className) throws PException {
    List<String[]> columns = declaredColumns.get(className);
    if (columns == null) {
      throw new PException("Class not declared: " + className);
    }
    return columns;
  }

  /**
   * Creates on the connection each table of the defined classes that is not there yet.
   */
  public void createTables(Connection conn) throws SQLException {
    try (Statement statement = conn.createStatement()) {
      for (Map.Entry<String, Map<String, String>> table : tables.entrySet()) {
        StringJoiner columns = new StringJoiner(", ");
        table.getValue().forEach((column, sqlType) -> columns.add(column + " " + sqlType));
        statement.executeUpdate("CREATE TABLE IF NOT EXISTS " + table.getKey() + " (" + columns + ")");
      }
    }
  }
}
