/*
 * Tests each job of the three mappings on the fixture's database. Init registers the class, names
 * its type and computes the SQL. createPBinding gives a bound binding tied to its mapping. write
 * inserts, updates or removes by the binding's status, and read fills either a Fields or a Typed
 * accessor. Error cases are covered too: a mapper with no adapter, a wrong accessor or status, and
 * a write that touches no row. The remaining tests check decoding from a result set column and
 * logging at debug level.
 */
package org.objectweb.jorm.facility.naming;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.objectweb.jorm.api.PAccessor;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PExceptionNoDSI;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.jorm.example.Example.Fields;
import org.objectweb.jorm.facility.naming.generator.LongGenIncrBinding;
import org.objectweb.jorm.facility.naming.generator.rdb.LongGenIncrMapping;
import org.objectweb.jorm.facility.naming.polymorphid.ClassIdBinding;
import org.objectweb.jorm.facility.naming.polymorphid.IdClassBinding;
import org.objectweb.jorm.facility.naming.polymorphid.rdb.ClassIdMapping;
import org.objectweb.jorm.facility.naming.polymorphid.rdb.IdClassMapping;
import org.objectweb.jorm.mapper.rdb.lib.PMapperRdb;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.jorm.naming.lib.BasicPBinder;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;

class MappingJobsTest extends MappingFixture {

  @Test
  void initKeepsTypesDeclaresTablesAndComputesQueries() throws Exception {
    for (PClassMapping pcm : new PClassMapping[] {generators, classIds, idClasses}) {
      // lookup finds each mapping by its class name, and its binder's type is named after that
      // class.
      assertSame(pcm, mapper.lookup(pcm.getClassName()));
      assertEquals(pcm.getClassName(), pcm.getPBinder().getPType().getJormName());
    }
    // The read query selects Id then Name, with the name as its only parameter.
    assertEquals("SELECT jf_LongGen.Id, jf_LongGen.Name FROM jf_LongGen WHERE jf_LongGen.Name = ?",
        generators.readQuery);
    // idClasses names rows by class id, so its extent selects CID alone.
    assertEquals("SELECT jf_ClassId.CID FROM jf_ClassId", idClasses.extentQuery);
    // Selects the fields CID and CN, then the name column CN again under the alias pk0.
    assertEquals("SELECT jf_ClassId.CID, jf_ClassId.CN, jf_ClassId.CN AS pk0 FROM jf_ClassId",
        classIds.prefetchedExtentQuery);
    // jf_ClassId, declared by two mappings, is made once, and making the tables again keeps it.
    mapper.getPMappingStructuresManager().createTables(conn);
    List<String> columns = new ArrayList<>();
    try (ResultSet rs = conn.getMetaData().getColumns(null, null, "JF_CLASSID", null)) {
      while (rs.next()) {
        columns.add(rs.getString("COLUMN_NAME") + " " + rs.getString("TYPE_NAME"));
      }
    }
    // H2 reports VARCHAR columns as CHARACTER VARYING. Exactly two columns shows that one table
    // definition was kept.
    assertEquals(List.of("CID BIGINT", "CN CHARACTER VARYING"), columns);
  }

  @Test
  void initFailsOnAMapperWithoutAdapter() {
    // A null adapter, so the mapping has no SQL dialect to work with.
    PMapperRdb noAdapter = new PMapperRdb("rdb", null);
    PException e = assertThrows(PException.class,
        () -> new LongGenIncrMapping().init(noAdapter.getPMappingStructuresManager()));
    assertTrue(e.getMessage().contains("No rdb adapter found"), e.getMessage());
    // Through the mapper's registration, init stops there too.
    for (var pcm : List.of(new LongGenIncrMapping(), new ClassIdMapping(), new IdClassMapping())) {
      pcm.setPBinder(new BasicPBinder());
      e = assertThrows(PException.class, () -> noAdapter.map(pcm));
      assertTrue(e.getMessage().contains("No rdb adapter found"), e.getMessage());
    }
  }

  @Test
  void createPBindingTiesANewBoundBindingToTheMapping() throws PException {
    PBinding[] bindings = {generators.createPBinding(), classIds.createPBinding(), idClasses.createPBinding()};
    assertTrue(bindings[0] instanceof LongGenIncrBinding);
    assertTrue(bindings[1] instanceof ClassIdBinding);
    assertTrue(bindings[2] instanceof IdClassBinding);
    assertSame(classIds, bindings[1].getPClassMapping());
    // Status 0 is bound.
    assertEquals(0, bindings[2].getStatus());
  }

  @Test
  void longGenIncrWritesReadsAndRemovesByName() throws PException {
    // Status 3 (to insert) becomes 4 (up to date) once the row is written.
    PBinding insert = at(generators.createPBinding(), "orders", 3);
    generators.write(insert, conn, typed(100, null));
    assertEquals(4, insert.getStatus());
    // A Fields accessor holds "nextId" as a Long, and the read below gets a Long 100L back.
    generators.write(at(generators.createPBinding(), "bills", 3), conn, fields("nextId", 200L));
    Fields read = new Fields();
    generators.read(at(generators.createPBinding(), "orders", 0), conn, read);
    Typed typed = new Typed();
    // Reading works from status 4 as well as from 0.
    generators.read(at(generators.createPBinding(), "bills", 4), conn, typed);
    assertEquals(100L, read.get("nextId"));
    assertEquals(200, typed.id);

    // Status 1 updates the existing row, with either kind of accessor.
    generators.write(at(generators.createPBinding(), "orders", 1), conn, fields("nextId", 101L));
    generators.write(at(generators.createPBinding(), "bills", 1), conn, typed(201, null));
    generators.read(at(generators.createPBinding(), "orders", 0), conn, typed);
    generators.read(at(generators.createPBinding(), "bills", 0), conn, read);
    assertEquals(101, typed.id);
    assertEquals(201L, read.get("nextId"));

    // Status 2 removes. After the delete the binding goes back to 0 (bound), as PStateGraph's
    // write table gives for to-remove.
    PBinding remove = at(generators.createPBinding(), "bills", 2);
    assertTrue(generators.exist(remove, conn));
    generators.write(remove, conn, typed);
    assertEquals(0, remove.getStatus());
    assertFalse(generators.exist(remove, conn));
    assertTrue(generators.exist(at(generators.createPBinding(), "orders", 0), conn));
    // Reading a removed name fails with PExceptionNoDSI.
    assertThrows(PExceptionNoDSI.class, () -> generators.read(remove, conn, typed));
  }

  @Test
  void classIdWritesReadsAndRemovesByClassName() throws PException {
    classIds.write(at(classIds.createPBinding(), "Order", 3), conn, typed(1, null));
    // The Fields key for ClassId is "classId".
    classIds.write(at(classIds.createPBinding(), "Bill", 3), conn, fields("classId", 2L));
    Fields read = new Fields();
    classIds.read(at(classIds.createPBinding(), "Order", 0), conn, read);
    Typed typed = new Typed();
    classIds.read(at(classIds.createPBinding(), "Bill", 0), conn, typed);
    assertEquals(1L, read.get("classId"));
    assertEquals(2, typed.id);

    classIds.write(at(classIds.createPBinding(), "Order", 1), conn, fields("classId", 11L));
    classIds.write(at(classIds.createPBinding(), "Bill", 1), conn, typed(12, null));
    classIds.read(at(classIds.createPBinding(), "Order", 0), conn, typed);
    classIds.read(at(classIds.createPBinding(), "Bill", 0), conn, read);
    assertEquals(11, typed.id);
    assertEquals(12L, read.get("classId"));

    classIds.write(at(classIds.createPBinding(), "Bill", 2), conn, typed);
    assertFalse(classIds.exist(at(classIds.createPBinding(), "Bill", 0), conn));
    assertTrue(classIds.exist(at(classIds.createPBinding(), "Order", 0), conn));
    assertThrows(PExceptionNoDSI.class,
        () -> classIds.read(at(classIds.createPBinding(), "Bill", 0), conn, typed));
  }

  @Test
  void idClassWritesReadsAndRemovesByLongName() throws PException {
    idClasses.write(at(idClasses.createPBinding(), 7L, 3), conn, typed(0, "Order"));
    idClasses.write(at(idClasses.createPBinding(), 8L, 3), conn, fields("className", "Bill"));
    // A null class name is stored, and reads back as null at the check below.
    idClasses.write(at(idClasses.createPBinding(), 9L, 3), conn, typed(0, null));
    Fields read = new Fields();
    idClasses.read(at(idClasses.createPBinding(), 7L, 0), conn, read);
    Typed typed = new Typed();
    idClasses.read(at(idClasses.createPBinding(), 8L, 0), conn, typed);
    assertEquals("Order", read.get("className"));
    assertEquals("Bill", typed.className);
    idClasses.read(at(idClasses.createPBinding(), 9L, 0), conn, typed);
    assertNull(typed.className);

    // Updates by long name, first through Fields and then through Typed.
    idClasses.write(at(idClasses.createPBinding(), 7L, 1), conn, fields("className", "Command"));
    idClasses.write(at(idClasses.createPBinding(), 8L, 1), conn, typed(0, "Invoice"));
    idClasses.read(at(idClasses.createPBinding(), 7L, 0), conn, typed);
    idClasses.read(at(idClasses.createPBinding(), 8L, 0), conn, read);
    assertEquals("Command", typed.className);
    assertEquals("Invoice", read.get("className"));

    // Removes 8 while 7 stays.
    idClasses.write(at(idClasses.createPBinding(), 8L, 2), conn, typed);
    assertFalse(idClasses.exist(at(idClasses.createPBinding(), 8L, 0), conn));
    assertTrue(idClasses.exist(at(idClasses.createPBinding(), 7L, 0), conn));
    assertThrows(PExceptionNoDSI.class,
        () -> idClasses.read(at(idClasses.createPBinding(), 8L, 0), conn, typed));
  }

  @Test
  void accessorAndTransitionErrorsLeaveTheStatus() throws PException {
    PBinding insert = at(generators.createPBinding(), "orders", 3);
    // The test expects PExceptionProtocol for a null accessor and for one of none of the three
    // accessor types.
    assertThrows(PExceptionProtocol.class, () -> generators.write(insert, conn, null));
    assertThrows(PExceptionProtocol.class, () -> generators.write(insert, conn, new PAccessor() { }));
    // A read from status 3 is refused, as PStateGraph refuses a read from to-insert. The status
    // must stay 3.
    assertThrows(PExceptionProtocol.class, () -> generators.read(insert, conn, new Typed()));
    assertEquals(3, insert.getStatus());
    PBinding bound = at(generators.createPBinding(), "orders", 0);
    // A write from status 0 (bound) is refused. exist leaves the status at 0 and finds no row,
    // since nothing was inserted.
    assertThrows(PExceptionProtocol.class, () -> generators.write(bound, conn, new Typed()));
    assertFalse(generators.exist(bound, conn));
    assertEquals(0, bound.getStatus());
  }

  @Test
  void aWriteThatTouchesNoRowNamesItsSql() throws PException {
    // Updating an absent name touches no row. The test expects PExceptionIO with the SQL in
    // braces, and the status stays 1.
    PBinding update = at(classIds.createPBinding(), "Absent", 1);
    PExceptionIO e = assertThrows(PExceptionIO.class, () -> classIds.write(update, conn, typed(1, null)));
    assertTrue(e.getMessage().contains("{UPDATE jf_ClassId SET CID = ? WHERE CN = ?}"), e.getMessage());
    assertEquals(1, update.getStatus());
    // Removing the absent long name 5 also fails with PExceptionIO.
    assertThrows(PExceptionIO.class,
        () -> idClasses.write(at(idClasses.createPBinding(), 5L, 2), conn, typed(0, null)));
  }

  @Test
  void decodeMakesTheNameFromAColumn() throws Exception {
    idClasses.write(at(idClasses.createPBinding(), 7L, 3), conn, typed(0, "Order"));
    try (ResultSet rs = conn.createStatement().executeQuery("SELECT CID, CN FROM jf_ClassId")) {
      rs.next();
      // Column 1 (CID) decodes to a long name and column 2 (CN) to a string name.
      assertEquals(new PName(7L), idClasses.decode(rs, 1, null));
      assertEquals(new PName("Order"), classIds.decode(rs, 2, null));
    }
  }

  @Test
  void theJobsLogAtDebugThroughTheLogger() throws PException {
    List<Object> logged = new ArrayList<>();
    // Reports only DEBUG as loggable, so the jobs' debug messages are the only ones collected.
    generators.setLogger(new Logger() {
      public boolean isLoggable(int level) {
        return level == BasicLevel.DEBUG;
      }

      public void log(int level, Object message) {
        logged.add(message);
      }
    });
    PBinding binding = at(generators.createPBinding(), "orders", 3);
    generators.write(binding, conn, typed(1, null));
    generators.read(binding, conn, new Typed());
    generators.exist(binding, conn);
    // The messages must arrive in call order: two from the write, then Read and Exist.
    assertEquals(List.of("", "Insert", "Read", "Exist"), logged);
  }
}
