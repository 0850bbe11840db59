package org.objectweb.jorm.mapper.rdb.metainfo;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PMapper;
import org.objectweb.jorm.mapper.rdb.adapter.api.RdbAdapter;
import org.objectweb.jorm.mapper.rdb.lib.PMapperRdb;
import org.objectweb.jorm.mapper.rdb.lib.RdbPrefetchablePCM;
import org.objectweb.medor.api.MedorException;

/**
 * The extent query of a class and of its sub-classes, from the prefetch description of each
 * class mapping (RdbPrefetchablePCM).
 */
public class RdbInheritanceQuery {
  private final PClassMapping classMapping;

  public RdbInheritanceQuery(PClassMapping classMapping) {
    this.classMapping = classMapping;
  }

  /**
   * Selects, over the class's prefetch tables and where clause, the prefetch columns (when
   * prefetching) then pk (aliased pk0 when prefetching); with the sub-classes, the extent of each
   * sub-class mapping, selected alike with its own name column, is added by UNION.
   */
  public String getExtentQuery(PMapper mapper, boolean prefetching, boolean withSubTypes,
      String pk, PClassMapping pcm) throws MedorException, PException {
    RdbAdapter adapter = ((PMapperRdb) mapper).getRdbAdapter();
    String query = getSelect(adapter, pcm, prefetching,
        prefetching ? pk + adapter.getColumnAliasExpr("pk0") : pk);
    return withSubTypes ? query + getSubClassesUnion(adapter, pcm, prefetching) : query;
  }

  /**
   * @return the fields that the extent query puts before the name column; the sub-classes'
   *     selects put theirs at the same places.
   */
  public List<String> getExtentFieldsNames(boolean prefetching, boolean withSubTypes)
      throws MedorException {
    return prefetching ? Arrays.asList(getPrefetchable(classMapping).getPrefetchSelectCols())
        : Collections.emptyList();
  }

  private static String getSubClassesUnion(RdbAdapter adapter, PClassMapping pcm, boolean prefetching)
      throws MedorException, PException {
    StringBuilder union = new StringBuilder();
    PClassMapping[] subPCMs = pcm.getSubPCMs();
    if (subPCMs != null) {
      for (PClassMapping subPCM : subPCMs) {
        String pk = getPrefetchable(subPCM).getCNId2Column().getProperty("");
        union.append(" UNION ").append(getSelect(adapter, subPCM, prefetching, pk))
            .append(getSubClassesUnion(adapter, subPCM, prefetching));
      }
    }
    return union.toString();
  }

  private static String getSelect(RdbAdapter adapter, PClassMapping pcm, boolean prefetching,
      String pkExpr) throws MedorException {
    RdbPrefetchablePCM prefetchable = getPrefetchable(pcm);
    String fields = prefetching ? String.join(", ", prefetchable.getPrefetchSelectCols()) + ", " : "";
    return adapter.getQuery(fields + pkExpr, prefetchable.getPrefetchTables(),
        prefetchable.getPrefetchWhereClause(), false, false);
  }

  private static RdbPrefetchablePCM getPrefetchable(PClassMapping pcm) throws MedorException {
    if (!(pcm instanceof RdbPrefetchablePCM)) {
      throw new MedorException("No extent description for the class " + pcm.getClassName());
    }
    return (RdbPrefetchablePCM) pcm;
  }
}
