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
}
