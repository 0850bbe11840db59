package org.objectweb.jorm.metainfo.api;

/**
 * The meta information of a mapped class, in the project of its mapping.
 */
public class Class implements MetaObject {
  private final String projectName;
  private final ClassProject classProject;

  public Class(String projectName, ClassProject classProject) {
    this.projectName = projectName;
    this.classProject = classProject;
  }

  public ClassProject getClassProject(String projectName) {
    return this.projectName.equals(projectName) ? classProject : null;
  }
}
