// Replacement (stubs/) of the outside logging package's logger factory: only the type is used here.
package org.objectweb.util.monolog.api;

public interface LoggerFactory {
}
