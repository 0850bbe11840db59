package org.objectweb.jorm.mapper.rdb.metainfo;

import org.objectweb.jorm.metainfo.api.MetaObject;

/**
 * The RDB mapping of a class in a project.
 */
public class RdbMapping implements MetaObject {
  private final RdbClassMapping classMapping;

  public RdbMapping(RdbClassMapping classMapping) {
    this.classMapping = classMapping;
  }

  public MetaObject getClassMapping() {
    return classMapping;
  }
}
