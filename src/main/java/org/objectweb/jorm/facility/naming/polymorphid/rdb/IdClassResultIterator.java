/*
 * Reads the names of the IdClass extent through RdbResultIterator. Every row is read while the
 * constructor runs, and the statement is closed once they are read.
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
 * The names of the IdClass extent, as IdClassMapping.getPNameIterator reads them.
 */
public class IdClassResultIterator extends RdbResultIterator {

  public IdClassResultIterator(Object txctx, PreparedStatement ps, ResultSet rs, PBinder binder,
      boolean prefetching, boolean withSubType, Logger logger, int beginIndex, IdClassMapping pcm)
      throws SQLException, PException {
    // The mapping decodes the names; prefetched tuples land in the cache its mapper owns.
    super(txctx, ps, rs, prefetching, beginIndex, pcm, pcm.getPMapper().getPrefetchCache());
  }
}
