// Replacement (stubs/) of the outside query package's prefetch cache: the tuples read ahead by an
// extent iteration, kept by (name, class mapping, transaction context).
package org.objectweb.medor.eval.prefetch.api;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.objectweb.medor.tuple.api.Tuple;

public class PrefetchCache {
  private final Map<Object, Tuple> tuples = new HashMap<>();

  public void addPrefetchTuple(Object index, Object pcm, Object txctx, Tuple tuple) {
    tuples.put(Arrays.asList(index, pcm, txctx), tuple);
  }

  public Tuple getPrefetchTuple(Object index, Object pcm, Object txctx) {
    return tuples.get(Arrays.asList(index, pcm, txctx));
  }
}
