package org.objectweb.jorm.api;

/**
 * The object through which a class mapping reads and writes the fields of a persistent object.
 * The caller hands it in.
 */
public interface PAccessor {
}
