package org.objectweb.jorm.api;

/**
 * A problem of the persistence layer; it keeps the exception that caused it.
 */
public class PException extends Exception {

  public PException(String message) {
    super(message);
  }

  public PException(Exception cause) {
    super(cause);
  }

  public PException(Exception cause, String message) {
    super(message, cause);
  }
}
