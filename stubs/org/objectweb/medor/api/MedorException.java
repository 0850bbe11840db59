// Replacement (stubs/) of the outside query package's exception: only what this project calls.
package org.objectweb.medor.api;

public class MedorException extends Exception {

  public MedorException(String message) {
    super(message);
  }
}
