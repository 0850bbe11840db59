// Replacement (stubs/) of the outside query package's tuple: the fields of one row, read 1-based.
package org.objectweb.medor.tuple.api;

import org.objectweb.medor.api.MedorException;

public class Tuple {
  private final Object[] fields;

  public Tuple(Object[] fields) {
    this.fields = fields;
  }

  public long getLong(int index) throws MedorException {
    return ((Number) getField(index)).longValue();
  }

  public String getString(int index) throws MedorException {
    return (String) getField(index);
  }

  private Object getField(int index) throws MedorException {
    if (index < 1 || index > fields.length) {
      throw new MedorException("No field " + index + " in a tuple of " + fields.length + " fields");
    }
    return fields[index - 1];
  }
}
