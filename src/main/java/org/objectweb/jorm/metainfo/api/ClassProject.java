package org.objectweb.jorm.metainfo.api;

/**
 * The mapping of a class in a project, for the mapper of its name.
 */
public class ClassProject {
  private final String mapperName;
  private final MetaObject mapping;

  public ClassProject(String mapperName, MetaObject mapping) {
    this.mapperName = mapperName;
    this.mapping = mapping;
  }

  public MetaObject getMapping(String mapperName) {
    return this.mapperName.equals(mapperName) ? mapping : null;
  }
}
