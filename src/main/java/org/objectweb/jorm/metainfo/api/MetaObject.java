package org.objectweb.jorm.metainfo.api;

/**
 * An element of the meta information that a mapper keeps on the mapped classes.
 */
public interface MetaObject {
}
