package org.objectweb.jorm.api;

/**
 * Collects the data store structures of the classes: a class is declared, describes its
 * structures, then is defined.
 */
public interface PMappingStructuresManager {

  void declareClass(String className) throws PException;

  void classDefined(String className) throws PException;
}
