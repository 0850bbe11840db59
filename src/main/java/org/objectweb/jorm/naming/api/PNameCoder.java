package org.objectweb.jorm.naming.api;

import org.objectweb.jorm.api.PException;

/**
 * Makes the name of a persistent object from its encoded form.
 */
public interface PNameCoder {

  PName decodeString(String en) throws PException;

  PName decodeLong(long en) throws PException;
}
