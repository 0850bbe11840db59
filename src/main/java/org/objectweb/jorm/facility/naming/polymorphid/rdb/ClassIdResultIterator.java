/*
 * Reads the names of the ClassId extent through RdbResultIterator, which consumes the whole result
 * set while being constructed and closes the statement afterwards.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.mapper.rdb.lib.RdbResultIterator;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.util.monolog.api.Logger;

/**
 * The names of the ClassId extent, as ClassIdMapping.getPNameIterator reads them.
 */
public class ClassIdResultIterator extends RdbResultIterator {

  public ClassIdResultIterator(Object txctx, PreparedStatement ps, ResultSet rs, PBinder binder,
      boolean prefetching, boolean withSubType, Logger logger, int beginIndex, ClassIdMapping pcm)
      throws SQLException, PException {
    // Each name is decoded by the mapping, and when prefetching, rows are cached in its mapper's
    // prefetch cache.
    super(txctx, ps, rs, prefetching, beginIndex, pcm, pcm.getPMapper().getPrefetchCache());
  }
}
