package org.objectweb.jorm.type.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The types of a mapper: the field types, and one type for each persistent class by its name.
 */
public class PTypeSpace {
  /** The type code of the persistent classes. */
  private static final int CLASS_TYPE_CODE = 0;

  public static final PType LONG = new PType(1, "long");
  public static final PType STRING = new PType(2, "string");

  private final Map<String, PType> classTypes = new HashMap<>();

  /**
   * Makes the type of a class and adds it to the sub-types of each super class named.
   * @param superClassNames the names of the super classes, in one or more rows.
   */
  public PType createPType(String className, String[][] superClassNames) {
    PType ptype = getClassType(className);
    for (String[] names : superClassNames) {
      for (String name : names) {
        getClassType(name).subTypes.add(ptype);
      }
    }
    return ptype;
  }

  private PType getClassType(String className) {
    return classTypes.computeIfAbsent(className, name -> new PType(CLASS_TYPE_CODE, name));
  }
}
