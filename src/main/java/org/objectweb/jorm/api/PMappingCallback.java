package org.objectweb.jorm.api;

/**
 * The mapper, as a class mapping sees it while the mapper initializes it.
 */
public interface PMappingCallback extends PMapper {
}
