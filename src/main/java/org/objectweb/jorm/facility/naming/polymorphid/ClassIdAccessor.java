package org.objectweb.jorm.facility.naming.polymorphid;

import org.objectweb.jorm.api.PAccessor;

/**
 * The accessor of a class name's entry: its class id.
 */
public interface ClassIdAccessor extends PAccessor {

  long paGetClassId();

  void paSetClassId(long classId);
}
