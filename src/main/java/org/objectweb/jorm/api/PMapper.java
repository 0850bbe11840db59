package org.objectweb.jorm.api;

import org.objectweb.jorm.metainfo.api.Manager;
import org.objectweb.jorm.type.api.PTypeSpace;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;

/**
 * Maps persistent classes onto one kind of data store.
 */
public interface PMapper {

  String getMapperName();

  PTypeSpace getPTypeSpace();

  PMappingStructuresManager getPMappingStructuresManager();

  Manager getMetaInfoManager();

  PrefetchCache getPrefetchCache();

  /**
   * @return the class mapping of the class of this name, or null when none is mapped.
   */
  PClassMapping lookup(String className);
}
