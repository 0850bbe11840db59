package org.objectweb.jorm.metainfo.api;

import java.util.HashMap;
import java.util.Map;

/**
 * The meta information of the mapped classes, by class name.
 */
public class Manager {
  private final Map<String, Class> classes = new HashMap<>();

  public void addClass(String className, Class metaClass) {
    classes.put(className, metaClass);
  }

  public Class getClass(String className) {
    return classes.get(className);
  }
}
