package org.objectweb.jorm.mapper.rdb.lib;

import java.sql.Connection;

/**
 * The connection handed to the class mappings as an Object.
 */
public final class RdbConnectionWrapper {

  private RdbConnectionWrapper() {
  }

  public static Connection narrow2SQL(Object conn) {
    return (Connection) conn;
  }
}
