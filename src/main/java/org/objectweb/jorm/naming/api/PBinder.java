package org.objectweb.jorm.naming.api;

import org.objectweb.jorm.type.api.PType;

/**
 * The name coder of a class mapping, which keeps the type of the class.
 */
public interface PBinder extends PNameCoder {

  PType getPType();

  void setPType(PType ptype);
}
