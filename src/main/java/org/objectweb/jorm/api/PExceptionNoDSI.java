/*
 * A PException subtype keeping a message and, optionally, its causing exception.
 */
package org.objectweb.jorm.api;

public class PExceptionNoDSI extends PException {

  public PExceptionNoDSI(String message) {
    super(message);
  }

  public PExceptionNoDSI(Exception cause, String message) {
    super(cause, message);
  }
}
