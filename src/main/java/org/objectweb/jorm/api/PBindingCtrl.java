/*
 * Setters for a binding's name and status; BasicPBinding implements both.
 */
package org.objectweb.jorm.api;

import org.objectweb.jorm.naming.api.PName;

public interface PBindingCtrl {

  void setPName(PName pname);

  void setStatus(byte status);
}
