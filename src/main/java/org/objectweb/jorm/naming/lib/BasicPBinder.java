package org.objectweb.jorm.naming.lib;

import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.jorm.type.api.PType;

/**
 * Binder and class name coder of a class mapping: the encoded string or long is the name.
 */
public class BasicPBinder implements PBinder {
  private PType ptype;

  public PName decodeString(String en) {
    return new PName(en);
  }

  public PName decodeLong(long en) {
    return new PName(en);
  }

  public PType getPType() {
    return ptype;
  }

  public void setPType(PType ptype) {
    this.ptype = ptype;
  }
}
