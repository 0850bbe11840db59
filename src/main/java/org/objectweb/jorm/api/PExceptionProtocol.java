/*
 * A PException subtype built from a message, or a cause and a message.
 */
package org.objectweb.jorm.api;

public class PExceptionProtocol extends PException {

  public PExceptionProtocol(String message) {
    super(message);
  }

  public PExceptionProtocol(Exception cause, String message) {
    super(cause, message);
  }
}
