package org.objectweb.jorm.api;

import org.objectweb.jorm.naming.api.PName;

/**
 * Binds the name of a persistent object to its class mapping, with the status of its data.
 */
public interface PBinding {

  void init(PClassMapping pcm);

  PClassMapping getPClassMapping();

  PName getPName();

  /**
   * @return the status, as {@link PStateGraph} describes it.
   */
  byte getStatus();
}
