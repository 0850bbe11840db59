package org.objectweb.jorm.mapper.rdb.lib;

import java.io.IOException;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.tuple.api.Tuple;

/**
 * The names of the rows of an extent query, each decoded at beginIndex by the class mapping.
 * When prefetching, the columns before beginIndex make the row's tuple, which goes into the
 * prefetch cache under (name, class mapping, transaction context). The statement is closed once
 * the rows are read.
 */
public class RdbResultIterator implements PNameIterator {
  private final Iterator<PName> pnames;

  protected RdbResultIterator(Object txctx, PreparedStatement ps, ResultSet rs, boolean prefetching,
      int beginIndex, PClassMappingDecoder pcm, PrefetchCache prefetchCache)
      throws SQLException, PException {
    List<PName> read = new ArrayList<>();
    try {
      while (rs.next()) {
        PName pname = pcm.decode(rs, beginIndex, null);
        if (prefetching) {
          Object[] fields = new Object[beginIndex - 1];
          for (int i = 1; i < beginIndex; i++) {
            fields[i - 1] = rs.getObject(i);
          }
          prefetchCache.addPrefetchTuple(pname, pcm, txctx, new Tuple(fields));
        }
        read.add(pname);
      }
    } catch (IOException e) {
      throw new PExceptionIO(e, "Stream IO problem while reading the names of an extent.");
    } finally {
      ps.close();
    }
    pnames = read.iterator();
  }

  public boolean hasNext() {
    return pnames.hasNext();
  }

  public PName next() {
    return pnames.next();
  }
}
