// Replacement (stubs/) of the outside logging package's levels: only what this project calls.
package org.objectweb.util.monolog.api;

public final class BasicLevel {
  public static final int DEBUG = 10;

  private BasicLevel() {
  }
}
