package org.objectweb.jorm.api;

/**
 * The states of a binding and the actions that move it from one to the next.
 * States: 0 bound (nothing loaded or pending), 1 to update, 2 to remove, 3 to insert,
 * 4 up to date; 5 is the refusal of an action. Actions: 5 exist, 6 read, 7 write.
 */
public final class PStateGraph {

  private PStateGraph() {
  }

  public static byte nextStatePBinding(byte status, byte action) {
    switch (action) {
      case 5: // exist
        return status;
      case 6: // read
        return (status == 0 || status == 4) ? (byte) 4 : (byte) 5;
      case 7: // write
        switch (status) {
          case 1:
          case 3:
          case 4:
            return 4;
          case 2:
            return 0;
          default:
            return 5;
        }
      default:
        return 5;
    }
  }
}
