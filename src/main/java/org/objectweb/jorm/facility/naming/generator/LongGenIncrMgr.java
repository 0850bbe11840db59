package org.objectweb.jorm.facility.naming.generator;

/**
 * The base of the mapping of the named long generators (LongGenIncr).
 */
public abstract class LongGenIncrMgr {
}
