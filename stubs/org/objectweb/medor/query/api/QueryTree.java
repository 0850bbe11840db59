// Replacement (stubs/) of the outside query package's query tree: only the type is used here.
package org.objectweb.medor.query.api;

public interface QueryTree {
}
