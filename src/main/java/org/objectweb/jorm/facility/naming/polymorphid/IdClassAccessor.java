package org.objectweb.jorm.facility.naming.polymorphid;

import org.objectweb.jorm.api.PAccessor;

/**
 * The accessor of a class id's entry: its class name.
 */
public interface IdClassAccessor extends PAccessor {

  String paGetClassName();

  void paSetClassName(String className);
}
