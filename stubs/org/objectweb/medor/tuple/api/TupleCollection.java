// Replacement (stubs/) of the outside query package's tuple collection: only the type is used here.
package org.objectweb.medor.tuple.api;

public interface TupleCollection {
}
