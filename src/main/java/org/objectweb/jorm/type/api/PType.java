package org.objectweb.jorm.type.api;

import java.util.ArrayList;
import java.util.List;

/**
 * A type of the type space: a field type or a persistent class, with its sub-classes.
 */
public class PType {
  private final int typeCode;
  private final String jormName;
  final List<PType> subTypes = new ArrayList<>();

  PType(int typeCode, String jormName) {
    this.typeCode = typeCode;
    this.jormName = jormName;
  }

  public int getTypeCode() {
    return typeCode;
  }

  public String getJormName() {
    return jormName;
  }

  public PType[] getSubTypes() {
    return subTypes.toArray(new PType[0]);
  }
}
