/*
 * Holds a binding's class mapping, name and status in plain fields with no checks; init sets only
 * the mapping.
 */
package org.objectweb.jorm.lib;

import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PBindingCtrl;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.naming.api.PName;

/**
 * The binding that the class mappings create; it starts bound (status 0).
 */
public class BasicPBinding implements PBinding, PBindingCtrl {
  private PClassMapping pcm;
  private PName pname;
  /**
   * Starts at 0, which PStateGraph calls bound; setStatus stores any byte as given.
   */
  private byte status = 0;

  public void init(PClassMapping pcm) {
    this.pcm = pcm;
  }

  public PClassMapping getPClassMapping() {
    return pcm;
  }

  public PName getPName() {
    return pname;
  }

  public void setPName(PName pname) {
    this.pname = pname;
  }

  public byte getStatus() {
    return status;
  }

  public void setStatus(byte status) {
    this.status = status;
  }
}
