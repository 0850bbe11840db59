package org.objectweb.jorm.naming.api;

import java.util.Objects;

/**
 * The name of a persistent object: a string or a long. Two names of the same value are equal.
 */
public class PName {
  private final Object value;

  public PName(Object value) {
    this.value = value;
  }

  public String encodeString() {
    return (String) value;
  }

  public long encodeLong() {
    return (Long) value;
  }

  public boolean equals(Object o) {
    return o instanceof PName && Objects.equals(value, ((PName) o).value);
  }

  public int hashCode() {
    return Objects.hashCode(value);
  }

  public String toString() {
    return String.valueOf(value);
  }
}
