/*
 * Holds what the class mappings of one relational database share: the adapter that writes its SQL,
 * a type space, the structures manager that collects and creates tables, the meta information, the
 * prefetch cache and the mappings by class name. map registers a mapping, then initializes it with
 * this mapper as callback, so during init the mapping reaches all of these through the getters.
 */
package org.objectweb.jorm.mapper.rdb.lib;

import java.util.HashMap;
import java.util.Map;

import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PClassMappingCtrl;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PMappingCallback;
import org.objectweb.jorm.mapper.rdb.adapter.api.RdbAdapter;
import org.objectweb.jorm.mapper.rdb.metainfo.RdbClassMapping;
import org.objectweb.jorm.mapper.rdb.metainfo.RdbInheritanceQuery;
import org.objectweb.jorm.mapper.rdb.metainfo.RdbMapping;
import org.objectweb.jorm.metainfo.api.ClassProject;
import org.objectweb.jorm.metainfo.api.Manager;
import org.objectweb.jorm.type.api.PTypeSpace;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;

/**
 * The mapper of persistent classes onto a relational database, through its adapter.
 */
public class PMapperRdb implements PMappingCallback {
  private final String mapperName;
  private final RdbAdapter adapter;
  private final PTypeSpace typeSpace = new PTypeSpace();
  /**
   * Built with this mapper while the constructor runs; the manager only keeps the reference.
   */
  private final RdbPMappingStructuresManager structuresManager = new RdbPMappingStructuresManager(this);
  private final Manager metaInfoManager = new Manager();
  private final PrefetchCache prefetchCache = new PrefetchCache();
  /**
   * Keyed by class name; mapping a second class with the same name replaces the first for lookup.
   */
  private final Map<String, PClassMapping> mappings = new HashMap<>();

  /**
   * @param mapperName "rdb", or "rdb." followed by the name of a database.
   */
  public PMapperRdb(String mapperName, RdbAdapter adapter) {
    this.mapperName = mapperName;
    this.adapter = adapter;
  }

  /**
   * Maps a class: keeps its mapping by class name, makes its meta information, then initializes
   * it. The binder of the mapping must have been set.
   */
  public <M extends PClassMapping & PClassMappingCtrl> void map(M pcm) throws PException {
    // Registered before init, so lookup already finds the mapping while it initializes.
    mappings.put(pcm.getClassName(), pcm);
    RdbMapping rdbMapping = new RdbMapping(new RdbClassMapping(new RdbInheritanceQuery(pcm)));
    // The project's mapper name is the part before the first dot: "rdb.h2" gives "rdb", and a name
    // with no dot is kept whole.
    org.objectweb.jorm.metainfo.api.Class metaClass = new org.objectweb.jorm.metainfo.api.Class(
        pcm.getProjectName(), new ClassProject(mapperName.split("\\.")[0], rdbMapping));
    metaInfoManager.addClass(pcm.getClassName(), metaClass);
    // Runs last, once the meta class is registered with the manager.
    pcm.init(this, metaClass);
  }

  public RdbAdapter getRdbAdapter() {
    return adapter;
  }

  public String getMapperName() {
    return mapperName;
  }

  public PTypeSpace getPTypeSpace() {
    return typeSpace;
  }

  public RdbPMappingStructuresManager getPMappingStructuresManager() {
    return structuresManager;
  }

  public Manager getMetaInfoManager() {
    return metaInfoManager;
  }

  public PrefetchCache getPrefetchCache() {
    return prefetchCache;
  }

  public PClassMapping lookup(String className) {
    return mappings.get(className);
  }
}
