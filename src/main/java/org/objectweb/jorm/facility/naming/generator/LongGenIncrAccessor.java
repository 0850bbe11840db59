package org.objectweb.jorm.facility.naming.generator;

import org.objectweb.jorm.api.PAccessor;

/**
 * The accessor of a named long generator: its next id.
 */
public interface LongGenIncrAccessor extends PAccessor {

  long paGetNextId();

  void paSetNextId(long nextId);
}
