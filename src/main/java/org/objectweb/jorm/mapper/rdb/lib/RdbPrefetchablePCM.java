package org.objectweb.jorm.mapper.rdb.lib;

import java.util.List;
import java.util.Properties;

/**
 * A class mapping that describes how its rows are read ahead along with its names.
 */
public interface RdbPrefetchablePCM {

  /**
   * @return the columns of the fields, in the order of the prefetched tuple.
   */
  String[] getPrefetchSelectCols();

  /**
   * @return the tables (JoinedTable) of the class extent.
   */
  List getPrefetchTables();

  /**
   * @return the where clause of the class extent, or null for none.
   */
  String getPrefetchWhereClause();

  /**
   * @return the column of the name, under the key "".
   */
  Properties getCNId2Column();
}
