/*
 * A PException subtype; RdbResultIterator throws it to wrap an IOException.
 */
package org.objectweb.jorm.api;

public class PExceptionIO extends PException {

  public PExceptionIO(String message) {
    super(message);
  }

  public PExceptionIO(Exception cause, String message) {
    super(cause, message);
  }
}
