/*
 * Tests the extent iteration of the three naming mappings over four rows inserted before each
 * test. The plain iterator yields the name of every row. The prefetching iterator caches each
 * row's tuple under a transaction context, so a later read in that context needs no connection. A
 * failing extent query must still close its statement. A sub-class mapping on a table of its own
 * adds its rows to the extent and decodes names through its own binder. JUnit runs the fixture's
 * @BeforeEach first, so the mappings and tables exist before insertRows fills them.
 */
package org.objectweb.jorm.facility.naming;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PClassMappingCtrl;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PMappingCallback;
import org.objectweb.jorm.mapper.rdb.adapter.api.JoinedTable;
import org.objectweb.jorm.mapper.rdb.lib.RdbPMappingStructuresManager;
import org.objectweb.jorm.mapper.rdb.lib.RdbPrefetchablePCM;
import org.objectweb.jorm.metainfo.api.MetaObject;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.jorm.naming.api.PNameCoder;
import org.objectweb.jorm.naming.lib.BasicPBinder;

/**
 * Inherits the mapper, the three mappings and the connection from MappingFixture, all rebuilt for
 * each test.
 */
class ExtentTest extends MappingFixture {

  /**
   * Each binding starts at status 3 (to insert). The Typed accessor supplies the next id or the
   * class id written into the row.
   */
  @BeforeEach
  void insertRows() throws PException {
    // The next ids 100 for "orders" and 200 for "bills" are the values the later reads assert.
    generators.write(at(generators.createPBinding(), "orders", 3), conn, typed(100, null));
    generators.write(at(generators.createPBinding(), "bills", 3), conn, typed(200, null));
    // The rows of jf_ClassId are those of both ClassId and IdClass.
    classIds.write(at(classIds.createPBinding(), "Order", 3), conn, typed(1, null));
    // The class ids 1 and 2 come back as the long names of idClasses, so idClasses name 1 reads
    // the class name "Order".
    classIds.write(at(classIds.createPBinding(), "Bill", 3), conn, typed(2, null));
  }

  /**
   * Turns each name into its string through PName.toString, which is String.valueOf of the value,
   * so the long names 1 and 2 become "1" and "2". Names from different mappings then compare
   * against one Set.of of strings, and any duplicates collapse.
   */
  static Set<Object> names(Iterator it) {
    Set<Object> names = new HashSet<>();
    it.forEachRemaining(pname -> names.add(pname.toString()));
    return names;
  }

  @Test
  void theIteratorGivesTheNameOfEveryRow() throws PException {
    assertEquals(Set.of("orders", "bills"), names(generators.getPNameIterator(conn)));
    assertEquals(Set.of("Order", "Bill"), names(classIds.getPNameIterator(conn)));
    // idClasses iterates the same jf_ClassId rows as classIds, but names them by their long class
    // ids.
    assertEquals(Set.of("1", "2"), names(idClasses.getPNameIterator(conn)));
  }

  @Test
  void aReadInTheContextTakesTheTuplePrefetchedByTheIteratorElseTheDatabase() throws PException {
    // A plain Object equals only itself, so tuples cached under this context are found only by
    // reads that pass this same instance.
    Object txctx = new Object();
    // The second argument false leaves sub-classes out and the third, true, prefetches. names
    // drains the iterator, so every row is cached before the reads below.
    assertEquals(Set.of("orders", "bills"), names(generators.getPNameIterator(conn, false, true, txctx)));
    assertEquals(Set.of("Order", "Bill"), names(classIds.getPNameIterator(conn, false, true, txctx)));
    assertEquals(Set.of("1", "2"), names(idClasses.getPNameIterator(conn, false, true, txctx)));
    Typed typed = new Typed();
    // No connection: the fields can only come from the cache.
    generators.read(at(generators.createPBinding(), "bills", 0), null, typed, txctx);
    assertEquals(200, typed.id);
    classIds.read(at(classIds.createPBinding(), "Bill", 0), null, typed, txctx);
    assertEquals(2, typed.id);
    // The long name 1L is the class id of "Order", so the cached jf_ClassId row carries "Order" as
    // its class name.
    PBinding binding = at(idClasses.createPBinding(), 1L, 0);
    idClasses.read(binding, null, typed, txctx);
    assertEquals("Order", typed.className);
    // Status 0 (bound) becomes 4 (up to date) after a read, as PStateGraph's read table gives.
    assertEquals(4, binding.getStatus());

    // A fresh context has nothing cached, so this read goes to the database through conn and still
    // finds 100.
    generators.read(at(generators.createPBinding(), "orders", 0), conn, typed, new Object());
    assertEquals(100, typed.id);
  }

  @Test
  void aFailingExtentQueryClosesItsStatement() throws Exception {
    // Collects each real statement the proxy hands out, so the test can check afterwards that
    // every one was closed.
    List<PreparedStatement> prepared = new ArrayList<>();
    // The handler forwards whatever is called to the real connection and wraps the result as a
    // statement proxy. This serves the prepareStatement call of each extent query.
    Object failing = Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {Connection.class},
        (connection, prepare, sql) -> {
          PreparedStatement ps = (PreparedStatement) prepare.invoke(conn, sql);
          prepared.add(ps);
          return Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] {PreparedStatement.class},
              (statement, method, args) -> {
                // Only executeQuery fails. Other calls, close and isClosed among them, reach the
                // real statement, so a close is recorded on it.
                if (method.getName().equals("executeQuery")) {
                  throw new SQLException("the query fails");
                }
                return method.invoke(ps, args);
              });
        });
    assertThrows(PExceptionIO.class, () -> generators.getPNameIterator(failing));
    assertThrows(PExceptionIO.class, () -> classIds.getPNameIterator(failing));
    assertThrows(PExceptionIO.class, () -> idClasses.getPNameIterator(failing));
    // Three statements means each getPNameIterator call prepared exactly one statement before its
    // query failed.
    assertEquals(3, prepared.size());
    for (PreparedStatement ps : prepared) {
      assertTrue(ps.isClosed());
    }
  }

  /** A mapping of a sub-class of LongGenIncr on a table of its own, as a caller writes one. */
  class SubGenMapping implements PClassMapping, PClassMappingCtrl, RdbPrefetchablePCM {
    /**
     * The one name used for the class type, the declared class and getClassName.
     */
    static final String CLASS_NAME = "test.SubGen";
    PBinder binder;
    /**
     * Returned by match, so a test chooses whether generators picks this sub-mapping when decoding
     * a name.
     */
    boolean matches;

    public String getClassName() {
      return CLASS_NAME;
    }

    public String getProjectName() {
      return "facility";
    }

    public PBinder getPBinder() {
      return binder;
    }

    public PClassMapping[] getSubPCMs() {
      return null;
    }

    public boolean match(Object obj, boolean intermediaryTuple) {
      return matches;
    }

    public void setPBinder(PBinder pbinder) {
      binder = pbinder;
    }

    /**
     * Only the binder given to setPBinder is kept and decodes names.
     */
    public void setClassPNameCoder(PNameCoder pnc) {
    }

    /**
     * First makes the type a sub-type of the generators class. Then it declares the class, adds
     * the two columns of jf_SubGen and closes the declaration with classDefined, in that order.
     */
    public void init(PMappingCallback callback, MetaObject metaclass) throws PException {
      binder.setPType(callback.getPTypeSpace().createPType(CLASS_NAME,
          new String[][] {{generators.getClassName()}}));
      RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) callback.getPMappingStructuresManager();
      msm.declareClass(CLASS_NAME);
      msm.addTableColumn(CLASS_NAME, "jf_SubGen", "Name", "VARCHAR(252)", false, true, true);
      msm.addTableColumn(CLASS_NAME, "jf_SubGen", "Id", "BIGINT", false, false, true);
      msm.classDefined(CLASS_NAME);
    }

    /**
     * Id then Name, the same order as the generators read query, so a prefetched tuple has the
     * shape of a generators row.
     */
    public String[] getPrefetchSelectCols() {
      return new String[] {"jf_SubGen.Id", "jf_SubGen.Name"};
    }

    public List getPrefetchTables() {
      return List.of(new JoinedTable("jf_SubGen"));
    }

    public String getPrefetchWhereClause() {
      return null;
    }

    /**
     * Its one entry, under the empty key, points at jf_SubGen.Name, the column holding the row's
     * name.
     */
    public Properties getCNId2Column() {
      Properties p = new Properties();
      p.setProperty("", "jf_SubGen.Name");
      return p;
    }
  }

  /** Maps the sub-class with a binder that marks the names it decodes. */
  SubGenMapping mapSubClass() throws Exception {
    // The binder prefixes "sub:", so a name decoded by this mapping is told apart from one decoded
    // by the plain binder of generators.
    SubGenMapping sub = map(new SubGenMapping(), new BasicPBinder() {
      public PName decodeString(String en) {
        return super.decodeString("sub:" + en);
      }
    });
    // Runs createTables again so jf_SubGen is made; the tables made for the fixture are kept.
    mapper.getPMappingStructuresManager().createTables(conn);
    // The row goes in by plain SQL, with name "parts" and id 300.
    try (PreparedStatement ps = conn.prepareStatement("INSERT INTO jf_SubGen (Name, Id) VALUES (?, ?)")) {
      ps.setString(1, "parts");
      ps.setLong(2, 300);
      ps.executeUpdate();
    }
    return sub;
  }

  @Test
  void withSubTypesTheIteratorAddsTheSubClassRows() throws Exception {
    mapSubClass();
    Set<Object> all = Set.of("orders", "bills", "parts");
    assertEquals(all, names(generators.getPNameIterator(conn, true, false, null)));
    Object txctx = new Object();
    assertEquals(all, names(generators.getPNameIterator(conn, true, true, txctx)));
    Typed typed = new Typed();
    // No connection, so the id 300 must come from the jf_SubGen tuple prefetched in this context.
    generators.read(at(generators.createPBinding(), "parts", 0), null, typed, txctx);
    assertEquals(300, typed.id);
  }

  @Test
  void theMatchingSubClassMappingDecodesTheName() throws Exception {
    SubGenMapping sub = mapSubClass();
    // Only generators has the sub-mapping; classIds gives null, not an empty array.
    assertArrayEquals(new PClassMapping[] {sub}, generators.getSubPCMs());
    assertNull(classIds.getSubPCMs());
    sub.matches = true;
    // With match true, generators hands the name to the sub-mapping's binder and gets "sub:parts"
    // back.
    assertEquals(new PName("sub:parts"), generators.getDecodedPName(null, new PName("parts"), false));
    sub.matches = false;
    // With no sub-mapping matching, the test expects a PException rather than a name.
    assertThrows(PException.class, () -> generators.getDecodedPName(null, new PName("parts"), false));
  }
}
