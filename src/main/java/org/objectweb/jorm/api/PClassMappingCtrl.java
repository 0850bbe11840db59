package org.objectweb.jorm.api;

import org.objectweb.jorm.metainfo.api.MetaObject;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PNameCoder;

/**
 * What the caller and the mapper call to set up a class mapping.
 */
public interface PClassMappingCtrl {

  void setPBinder(PBinder pbinder);

  void setClassPNameCoder(PNameCoder pnc) throws PException;

  void init(PMappingCallback callback, MetaObject metaclass) throws PException;
}
