// Replacement (stubs/) of the outside query package's expression exception: only what this project calls.
package org.objectweb.medor.expression.api;

import org.objectweb.medor.api.MedorException;

public class ExpressionException extends MedorException {

  public ExpressionException(String message) {
    super(message);
  }
}
