package org.objectweb.jorm.mapper.rdb.metainfo;

import org.objectweb.jorm.metainfo.api.MetaObject;

/**
 * The RDB class mapping of a class, with the query of its extent and of its sub-classes'.
 */
public class RdbClassMapping implements MetaObject {
  private final RdbInheritanceQuery inheritanceQuery;

  public RdbClassMapping(RdbInheritanceQuery inheritanceQuery) {
    this.inheritanceQuery = inheritanceQuery;
  }

  public RdbInheritanceQuery getRdbInheritanceQuery() {
    return inheritanceQuery;
  }
}
