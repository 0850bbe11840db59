package org.objectweb.jorm.util.api;

/**
 * A component that logs through a logger handed to it.
 */
public interface Loggable {
}
