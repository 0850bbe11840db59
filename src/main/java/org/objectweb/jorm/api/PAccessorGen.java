package org.objectweb.jorm.api;

/**
 * A generic accessor: the fields are reached by their names.
 */
public interface PAccessorGen extends PAccessor {

  long paGetLongField(String fieldName) throws PException;

  void paSetLongField(String fieldName, long value) throws PException;

  String paGetStringField(String fieldName) throws PException;

  void paSetStringField(String fieldName, String value) throws PException;
}
