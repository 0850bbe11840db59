/*
 * Before each test, maps three naming mappings on one RDB mapper, each with its own BasicPBinder,
 * then opens a new in-memory H2 database and creates the declared tables. The connection is closed
 * after each test. Helpers set a binding's name and status and build either kind of accessor the
 * mappings take: a Fields map by field name or a Typed object.
 */
package org.objectweb.jorm.facility.naming;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PBindingCtrl;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PClassMappingCtrl;
import org.objectweb.jorm.example.Example.Fields;
import org.objectweb.jorm.facility.naming.generator.LongGenIncrAccessor;
import org.objectweb.jorm.facility.naming.generator.rdb.LongGenIncrMapping;
import org.objectweb.jorm.facility.naming.polymorphid.ClassIdAccessor;
import org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor;
import org.objectweb.jorm.facility.naming.polymorphid.rdb.ClassIdMapping;
import org.objectweb.jorm.facility.naming.polymorphid.rdb.IdClassMapping;
import org.objectweb.jorm.mapper.rdb.adapter.BasicRdbAdapter;
import org.objectweb.jorm.mapper.rdb.lib.PMapperRdb;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.jorm.naming.lib.BasicPBinder;

/**
 * The three mappings mapped by an RDB mapper, as a caller does it, on a new in-memory database.
 */
abstract class MappingFixture {
  /**
   * JUnit makes a new test instance for each test, so each test gets a fresh mapper and fresh
   * mappings.
   */
  final PMapperRdb mapper = new PMapperRdb("rdb.h2", new BasicRdbAdapter());
  final LongGenIncrMapping generators = new LongGenIncrMapping();
  final ClassIdMapping classIds = new ClassIdMapping();
  final IdClassMapping idClasses = new IdClassMapping();
  Connection conn;

  @BeforeEach
  void mapAndCreateTables() throws Exception {
    map(generators, new BasicPBinder());
    map(classIds, new BasicPBinder());
    map(idClasses, new BasicPBinder());
    // An unnamed H2 in-memory URL gives this connection a private database, so each test starts
    // with empty tables.
    conn = DriverManager.getConnection("jdbc:h2:mem:");
    // Must follow the map calls, since it makes the tables the mappings declared while being
    // mapped.
    mapper.getPMappingStructuresManager().createTables(conn);
  }

  @AfterEach
  void closeConnection() throws SQLException {
    conn.close();
  }

  <M extends PClassMapping & PClassMappingCtrl> M map(M pcm, PBinder binder) throws Exception {
    pcm.setPBinder(binder);
    pcm.setClassPNameCoder(binder);
    mapper.map(pcm);
    return pcm;
  }

  /**
   * Casts to PBindingCtrl to set the name and status directly. Status 0 is bound, 1 to update, 2
   * to remove, 3 to insert and 4 up to date.
   */
  static PBinding at(PBinding binding, Object name, int status) {
    ((PBindingCtrl) binding).setPName(new PName(name));
    ((PBindingCtrl) binding).setStatus((byte) status);
    return binding;
  }

  static Fields fields(String fieldName, Object value) {
    Fields fields = new Fields();
    fields.put(fieldName, value);
    return fields;
  }

  static Typed typed(long id, String className) {
    Typed typed = new Typed();
    typed.id = id;
    typed.className = className;
    return typed;
  }

  /** The typed accessor of the three classes; id is the next id or the class id. */
  static class Typed implements LongGenIncrAccessor, ClassIdAccessor, IdClassAccessor {
    /**
     * Serves both as the next id and as the class id, so one Typed works with the LongGenIncr and
     * ClassId accessors.
     */
    long id;
    String className;

    public long paGetNextId() {
      return id;
    }

    public void paSetNextId(long nextId) {
      id = nextId;
    }

    public long paGetClassId() {
      return id;
    }

    public void paSetClassId(long classId) {
      id = classId;
    }

    public String paGetClassName() {
      return className;
    }

    public void paSetClassName(String name) {
      className = name;
    }
  }
}
