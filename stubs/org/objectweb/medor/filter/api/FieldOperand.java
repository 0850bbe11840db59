// Replacement (stubs/) of the outside query package's field operand: only the type is used here.
package org.objectweb.medor.filter.api;

public interface FieldOperand {
}
