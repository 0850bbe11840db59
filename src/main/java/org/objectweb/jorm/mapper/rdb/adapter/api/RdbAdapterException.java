/*
 * Thrown by getSqlTypeCode, and so by getSqlType, for unknown type codes.
 */
package org.objectweb.jorm.mapper.rdb.adapter.api;

public class RdbAdapterException extends Exception {

  public RdbAdapterException(String message) {
    super(message);
  }
}
