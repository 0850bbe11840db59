package org.objectweb.jorm.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class PStateGraphTest {

  @Test
  void existKeepsTheStateReadAndWriteFollowTheTable() {
    // by state 0 bound, 1 to update, 2 to remove, 3 to insert, 4 up to date; 5 refused
    byte[] afterRead = {4, 5, 5, 5, 4};
    byte[] afterWrite = {5, 4, 0, 4, 4};
    for (byte status = 0; status <= 4; status++) {
      assertEquals(status, PStateGraph.nextStatePBinding(status, (byte) 5));
      assertEquals(afterRead[status], PStateGraph.nextStatePBinding(status, (byte) 6));
      assertEquals(afterWrite[status], PStateGraph.nextStatePBinding(status, (byte) 7));
    }
  }
}
