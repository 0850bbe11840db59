// Replacement (stubs/) of the outside logging package's logger: only what this project calls.
// The caller hands an implementation in.
package org.objectweb.util.monolog.api;

public interface Logger {

  boolean isLoggable(int level);

  void log(int level, Object message);
}
