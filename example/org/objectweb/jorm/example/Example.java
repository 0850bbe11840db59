/*
 * Runs three class mappings against an in-memory H2 database and prints what each operation reads
 * back: long generators by name, class ids by class name, and class names by class id. main first
 * maps each mapping on one PMapperRdb through map, which gives it its own binder, and then creates
 * the tables. It then drives each mapping by handing write, read and exist a fresh binding. The
 * status that bind sets on that binding picks the operation under PStateGraph: 3 insert, 0 plain
 * read or existence check, 1 update, 2 remove. Fields carries the values in and out by field name.
 */
package org.objectweb.jorm.example;

import java.sql.Connection;
import java.sql.DriverManager;
import java.util.HashMap;
import java.util.Iterator;

import org.objectweb.jorm.api.PAccessorGen;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PBindingCtrl;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PClassMappingCtrl;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.facility.naming.generator.rdb.LongGenIncrMapping;
import org.objectweb.jorm.facility.naming.polymorphid.rdb.ClassIdMapping;
import org.objectweb.jorm.facility.naming.polymorphid.rdb.IdClassMapping;
import org.objectweb.jorm.mapper.rdb.adapter.BasicRdbAdapter;
import org.objectweb.jorm.mapper.rdb.lib.PMapperRdb;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.jorm.naming.lib.BasicPBinder;

/**
 * Maps the three class mappings on an in-memory H2 database, then writes, reads, updates and
 * removes rows through each; every value printed is read back through the mappings.
 */
public final class Example {

  /** A generic accessor: the fields by their names. */
  public static class Fields extends HashMap<String, Object> implements PAccessorGen {
    /**
     * Casts the stored object to Long and unboxes it, so a missing field throws
     * NullPointerException and a value stored as another type throws ClassCastException.
     */
    public long paGetLongField(String fieldName) {
      return (Long) get(fieldName);
    }

    public void paSetLongField(String fieldName, long value) {
      put(fieldName, value);
    }

    public String paGetStringField(String fieldName) {
      return (String) get(fieldName);
    }

    public void paSetStringField(String fieldName, String value) {
      put(fieldName, value);
    }
  }

  public static void main(String[] args) throws Exception {
    PMapperRdb mapper = new PMapperRdb("rdb.h2", new BasicRdbAdapter());
    LongGenIncrMapping generators = map(mapper, new LongGenIncrMapping());
    ClassIdMapping classIds = map(mapper, new ClassIdMapping());
    IdClassMapping idClasses = map(mapper, new IdClassMapping());
    try (Connection conn = DriverManager.getConnection("jdbc:h2:mem:example")) {
      // Creates only the tables defined by the three map calls above, which is why it must follow
      // them.
      mapper.getPMappingStructuresManager().createTables(conn);

      System.out.println("LongGenIncr (name -> nextId)");
      PName orders = generators.getPBinder().decodeString("orders");
      PName invoices = generators.getPBinder().decodeString("invoices");
      // Status 3 makes this write an insert of nextId 100 under the name orders.
      generators.write(bind(generators.createPBinding(), orders, 3), conn, fields("nextId", 100L));
      generators.write(bind(generators.createPBinding(), invoices, 3), conn, fields("nextId", 500L));
      Fields read = new Fields();
      generators.read(bind(generators.createPBinding(), orders, 0), conn, read);
      System.out.println("  read orders: " + read);
      // The same accessor is reused, so this read replaces the nextId entry left by the orders
      // read.
      generators.read(bind(generators.createPBinding(), invoices, 0), conn, read);
      System.out.println("  read invoices: " + read);
      // Status 1 turns the write into an update, so the read after it is expected to give 101.
      generators.write(bind(generators.createPBinding(), orders, 1), conn, fields("nextId", 101L));
      generators.read(bind(generators.createPBinding(), orders, 0), conn, read);
      System.out.println("  updated orders: " + read);
      System.out.println("  invoices exists: " + generators.exist(bind(generators.createPBinding(), invoices, 0), conn));
      // Status 2 makes the write a removal; the accessor handed in is the last one read.
      generators.write(bind(generators.createPBinding(), invoices, 2), conn, read);
      System.out.println("  removed, invoices exists: " + generators.exist(bind(generators.createPBinding(), invoices, 0), conn));

      System.out.println("ClassId (class name -> classId)");
      read = new Fields();
      PName order = classIds.getPBinder().decodeString("Order");
      PName invoice = classIds.getPBinder().decodeString("Invoice");
      classIds.write(bind(classIds.createPBinding(), order, 3), conn, fields("classId", 1L));
      classIds.write(bind(classIds.createPBinding(), invoice, 3), conn, fields("classId", 2L));
      classIds.read(bind(classIds.createPBinding(), order, 0), conn, read);
      System.out.println("  read Order: " + read);
      classIds.read(bind(classIds.createPBinding(), invoice, 0), conn, read);
      System.out.println("  read Invoice: " + read);
      classIds.write(bind(classIds.createPBinding(), invoice, 1), conn, fields("classId", 3L));
      classIds.read(bind(classIds.createPBinding(), invoice, 0), conn, read);
      System.out.println("  updated Invoice: " + read);
      System.out.println("  Order exists: " + classIds.exist(bind(classIds.createPBinding(), order, 0), conn));
      classIds.write(bind(classIds.createPBinding(), order, 2), conn, read);
      System.out.println("  removed, Order exists: " + classIds.exist(bind(classIds.createPBinding(), order, 0), conn));

      System.out.println("IdClass (classId -> class name)");
      read = new Fields();
      // IdClass names are built from long ids rather than strings.
      PName ten = idClasses.getPBinder().decodeLong(10);
      PName eleven = idClasses.getPBinder().decodeLong(11);
      idClasses.write(bind(idClasses.createPBinding(), ten, 3), conn, fields("className", "Customer"));
      idClasses.write(bind(idClasses.createPBinding(), eleven, 3), conn, fields("className", "Product"));
      idClasses.read(bind(idClasses.createPBinding(), ten, 0), conn, read);
      System.out.println("  read 10: " + read);
      idClasses.read(bind(idClasses.createPBinding(), eleven, 0), conn, read);
      System.out.println("  read 11: " + read);
      idClasses.write(bind(idClasses.createPBinding(), eleven, 1), conn, fields("className", "Item"));
      idClasses.read(bind(idClasses.createPBinding(), eleven, 0), conn, read);
      System.out.println("  updated 11: " + read);
      System.out.println("  10 exists: " + idClasses.exist(bind(idClasses.createPBinding(), ten, 0), conn));
      idClasses.write(bind(idClasses.createPBinding(), ten, 2), conn, read);
      System.out.println("  removed, 10 exists: " + idClasses.exist(bind(idClasses.createPBinding(), ten, 0), conn));

      System.out.println("IdClass extent, prefetched in a transaction context");
      // Any object can serve as the transaction context. Prefetched rows are cached under it
      // together with the name and the mapping, and the read below passes the same object to find
      // them.
      Object txctx = new Object();
      // Of the two ids inserted, 10 was removed above, so the extent is expected to give one name,
      // 11, whose row holds Item.
      for (Iterator it = idClasses.getPNameIterator(conn, false, true, txctx); it.hasNext(); ) {
        PName pname = (PName) it.next();
        Fields cached = new Fields();
        // No connection: the row comes from the prefetch cache.
        idClasses.read(bind(idClasses.createPBinding(), pname, 0), null, cached, txctx);
        System.out.println("  " + pname + " from the cache: " + cached);
      }
    }
  }

  /**
   * Gives the mapping one new binder as both its binder and its class name coder before
   * mapper.map, which needs the binder set. The double bound lets one object be both configured
   * and mapped.
   */
  private static <M extends PClassMapping & PClassMappingCtrl> M map(PMapperRdb mapper, M pcm)
      throws PException {
    BasicPBinder binder = new BasicPBinder();
    pcm.setPBinder(binder);
    pcm.setClassPNameCoder(binder);
    mapper.map(pcm);
    return pcm;
  }

  /**
   * Sets the name and status and returns the binding so it can go straight into a call. The cast
   * fails unless the binding implements PBindingCtrl; ints 0 to 3 fit the byte unchanged.
   */
  private static PBinding bind(PBinding binding, PName pname, int status) {
    ((PBindingCtrl) binding).setPName(pname);
    ((PBindingCtrl) binding).setStatus((byte) status);
    return binding;
  }

  /**
   * Builds a one-entry accessor. The value's runtime type must match the getter used, so longs are
   * passed as 100L, not 100.
   */
  private static Fields fields(String fieldName, Object value) {
    Fields fields = new Fields();
    fields.put(fieldName, value);
    return fields;
  }
}
