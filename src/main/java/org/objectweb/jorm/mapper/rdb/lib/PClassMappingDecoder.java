package org.objectweb.jorm.mapper.rdb.lib;

import java.io.IOException;
import java.sql.ResultSet;
import java.sql.SQLException;

import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.naming.api.PName;

/**
 * A class mapping that makes names from the rows of its table.
 */
public interface PClassMappingDecoder {

  /**
   * @return the name in the column startindex of the current row.
   */
  PName decode(ResultSet rs, int startindex, Object extra) throws IOException, SQLException, PException;

  PName resolve(Object conn, PName pname) throws PException;
}
