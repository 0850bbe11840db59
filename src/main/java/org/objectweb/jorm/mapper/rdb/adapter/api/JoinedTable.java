package org.objectweb.jorm.mapper.rdb.adapter.api;

/**
 * A table of the FROM clause of a query.
 */
public class JoinedTable {
  private final String name;

  public JoinedTable(String name) {
    this.name = name;
  }

  public String getName() {
    return name;
  }

  /**
   * A join of the table with another; the extents of this project are single tables.
   */
  public static class Join {
  }
}
