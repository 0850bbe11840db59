/*
 * An iterator over PNames; RdbResultIterator implements it.
 */
package org.objectweb.jorm.api;

import java.util.Iterator;

import org.objectweb.jorm.naming.api.PName;

public interface PNameIterator extends Iterator<PName> {
}
