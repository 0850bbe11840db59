package org.objectweb.jorm.api;

import org.objectweb.jorm.naming.api.PBinder;

/**
 * The mapping of a persistent class onto a data store.
 */
public interface PClassMapping {

  String getClassName();

  String getProjectName();

  PBinder getPBinder();

  /**
   * @return the mappings of the sub-classes, or null when the class has none.
   */
  PClassMapping[] getSubPCMs() throws PException;

  /**
   * @return whether the tuple is one of this class.
   */
  boolean match(Object obj, boolean intermediaryTuple) throws PException;

  /**
   * Sets the references between the objects of a relationship.
   */
  interface ReferenceConfigurator {
  }
}
