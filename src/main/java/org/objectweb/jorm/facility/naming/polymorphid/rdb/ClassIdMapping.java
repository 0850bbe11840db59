/*
 * Maps ClassId objects onto the single relational table jf_ClassId, which has a long column CID
 * and a string column CN that holds the encoded PName and is the key every query filters on.
 * init(PMappingCallback, MetaObject) stores the mapper, creates the PType, fetches the RdbAdapter,
 * registers the two columns through the structures manager and then builds the read, extent and
 * prefetched extent SQL strings. read, write and exist bind the binding's encoded PName as the CN
 * parameter and move the binding through PStateGraph, while getPNameIterator runs one of the
 * extent queries and hands the open result set to a ClassIdResultIterator. A binder must be set
 * through setPBinder before init, because the PType is stored on the binder, and init must run
 * before any SQL method, because the adapter and query strings are only set there.
 */
package org.objectweb.jorm.facility.naming.polymorphid.rdb;

import java.io.IOException;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;

import org.objectweb.jorm.api.PAccessor;
import org.objectweb.jorm.api.PAccessorGen;
import org.objectweb.jorm.api.PBinding;
import org.objectweb.jorm.api.PBindingCtrl;
import org.objectweb.jorm.api.PClassMapping;
import org.objectweb.jorm.api.PClassMappingCtrl;
import org.objectweb.jorm.api.PException;
import org.objectweb.jorm.api.PExceptionIO;
import org.objectweb.jorm.api.PExceptionNoDSI;
import org.objectweb.jorm.api.PExceptionProtocol;
import org.objectweb.jorm.api.PMapper;
import org.objectweb.jorm.api.PMappingCallback;
import org.objectweb.jorm.api.PMappingStructuresManager;
import org.objectweb.jorm.api.PNameIterator;
import org.objectweb.jorm.api.PStateGraph;
import org.objectweb.jorm.facility.naming.polymorphid.ClassIdAccessor;
import org.objectweb.jorm.facility.naming.polymorphid.ClassIdBinding;
import org.objectweb.jorm.mapper.rdb.adapter.api.JoinedTable;
import org.objectweb.jorm.mapper.rdb.adapter.api.RdbAdapter;
import org.objectweb.jorm.mapper.rdb.adapter.api.RdbAdapterException;
import org.objectweb.jorm.mapper.rdb.lib.PClassMappingDecoder;
import org.objectweb.jorm.mapper.rdb.lib.PMapperRdb;
import org.objectweb.jorm.mapper.rdb.lib.RdbConnectionWrapper;
import org.objectweb.jorm.mapper.rdb.lib.RdbPMappingStructuresManager;
import org.objectweb.jorm.mapper.rdb.lib.RdbPrefetchablePCM;
import org.objectweb.jorm.mapper.rdb.metainfo.RdbClassMapping;
import org.objectweb.jorm.mapper.rdb.metainfo.RdbMapping;
import org.objectweb.jorm.metainfo.api.MetaObject;
import org.objectweb.jorm.naming.api.PBinder;
import org.objectweb.jorm.naming.api.PName;
import org.objectweb.jorm.naming.api.PNameCoder;
import org.objectweb.jorm.type.api.PType;
import org.objectweb.jorm.type.api.PTypeSpace;
import org.objectweb.jorm.util.api.Loggable;
import org.objectweb.medor.api.MedorException;
import org.objectweb.medor.eval.prefetch.api.PrefetchCache;
import org.objectweb.medor.expression.api.ExpressionException;
import org.objectweb.medor.filter.api.FieldOperand;
import org.objectweb.medor.query.api.QueryTree;
import org.objectweb.medor.tuple.api.Tuple;
import org.objectweb.medor.tuple.api.TupleCollection;
import org.objectweb.util.monolog.api.BasicLevel;
import org.objectweb.util.monolog.api.Logger;
import org.objectweb.util.monolog.api.LoggerFactory;

/**
 * Combines the class-mapping role, the binding I/O role (read, write, exist) and the prefetch
 * description role in one object, so the adapter, the query strings and the binder are shared by
 * all three.
 */
public class ClassIdMapping
  implements PClassMapping, PClassMappingCtrl, Loggable, PClassMappingDecoder,
  RdbPrefetchablePCM {
  
  /**
   * Prefix checked by isConform, so any mapper name starting with these letters is accepted.
   */
  protected static final String MAPPER_NAME = "rdb";
  protected static final String PROJECT_NAME = "facility";
  /**
   * Field name used to get and set the class id through a generic PAccessorGen when no
   * ClassIdAccessor is supplied.
   */
  protected static final String classId_NAME = "classId";
  protected static final String className_NAME = "className";
  // -- private final static strings --
  
  private final static String[][] SUPER_TYPES = new String[0][];

  /**
   * Single key under which the PType is created, the class is declared and defined to the
   * structures manager, and the meta-information is looked up in getPNameIterator.
   */
  protected final static String JORM_CLASS_NAME =
    "org.objectweb.jorm.facility.naming.polymorphid.ClassId";
  
  // -- private (auxiliary) fields --

  private PBinder binder;
  /**
   * Coder used by decode to turn a CN string read from a result set back into a PName; set only
   * through setClassPNameCoder.
   */
  private PNameCoder classPNC;

  // private fields to init mapper
  private org.objectweb.jorm.metainfo.api.Class metaClass;
  private PMapper mapper = null;

  // private fields for polymorphic ptypes and pbindings (pcms)
  private PClassMapping[] subPCMs = null; // subclasses or implementations
  private int beginIndex = 0;
  private QueryTree queryTree = null;
  private FieldOperand[] fieldOperands = null;
  private String[] compositeFieldNames = null;
  
  // -- Implementation of PClassMapping methods

  public void setPNameCoder(PNameCoder pnc) throws PException,
    UnsupportedOperationException {
    // ClassId has no reference fields and is not a generic class, so this and the other
    // naming-coder and gen-class accessors throw instead of storing anything.
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fn, PNameCoder pnc)
    throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fn);
  }

  public void setGenClassMapping(org.objectweb.jorm.api.PClassMapping pcm)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fn, org.objectweb.jorm.api.PClassMapping pcm)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain " +
      "references to generic class");
  }
  
  /**
   * The project name is fixed to PROJECT_NAME, so the argument is ignored.
   */
  public void setProjectName(String projectname) {}
  
  // -- Implementation of PClassMappingCtrl methods

  public void init(PMappingCallback mappingCallback, MetaObject metaclass)
    throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    // The mapper is stored before init(pmsm) runs so that the overload finds it set and skips its
    // own lookup through the structures manager.
    this.mapper = mappingCallback;
    metaClass = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    // Create & register PType
    PType ptype = mapper.getPTypeSpace().
      createPType(JORM_CLASS_NAME, SUPER_TYPES);
    // setPType forwards to the binder, so setPBinder must already have been called or this throws.
    setPType(ptype);
    try {
      // set Rdb adapter
      adapter = ((PMapperRdb)mapper).getRdbAdapter();
      if (adapter == null) {
        throw new PException("No rdb adapter found on the mapper: " + mapper);
      }
      init(mapper.getPMappingStructuresManager());
    } catch (Exception e) {
      // RdbAdapterException is reported as a column-type error, an existing PException is rethrown
      // unchanged, and anything else is wrapped.
      if (e instanceof RdbAdapterException)
        throw new PException(e, "Column type computing error: ");
      else
      throw (e instanceof PException) ? (PException) e : new PException(e);
    }
    // Read queries
    computeReadQuery();
    try {
      computeExtentQuery();
    } catch (ExpressionException e) {
      throw new PException(e);
    }
    computePrefetchedExtentQuery();
  }
  
  /**
   * Declares the class, registers CID and CN on table jf_ClassId and then marks the class defined;
   * when called directly by a structures manager rather than from init, it fetches the mapper and
   * adapter from that manager itself.
   */
  public void init(PMappingStructuresManager pmsm) throws PException {
    // Register the class name
    pmsm.declareClass(JORM_CLASS_NAME);
    try {
      // The cast requires an RDB structures manager; any other kind fails here and is turned into
      // the PException below.
      RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) pmsm;
      if (mapper == null)
        mapper = msm.getPMapper();
      if (adapter == null) {
        // set Rdb adapter
        adapter = ((PMapperRdb)mapper).getRdbAdapter();
        if (adapter == null) {
          throw new PException("No rdb adapter found on the mapper: " + mapper);
        }
      }
      // Register each column mapping
      msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID", adapter.getSqlType(PTypeSpace.LONG.getTypeCode(), false, -1, -1), false, false, true);
      msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN", adapter.getSqlType(PTypeSpace.STRING.getTypeCode(), true, 254, -1), false, true, true);
    } catch (Exception e) {
      // Only the message of the underlying error is kept in the new PException; the error object
      // is not attached as its cause.
      throw new PException("Error while registering mapping structures: " +
        e.getMessage());
    }
    // Reached only when both columns were registered, since any failure above has already thrown.
    classDefined(pmsm);
  }
  
  protected void classDefined()
    throws PException {
    classDefined(mapper.getPMappingStructuresManager());
  }
  
  public void classDefined(PMappingStructuresManager pmsm)
    throws PException {
    // Without a manager the class cannot be placed in a cluster, so a null is refused with a
    // PException.
    if (pmsm == null) {
      throw new PException("PMappingStructureManager is null: "+
        JORM_CLASS_NAME+" cannot be registered in a cluster.");
    }
    pmsm.classDefined(JORM_CLASS_NAME);
  }
  
  // -- Implementation of PClassMapping methods
  
  public PMapper getPMapper() {
    return mapper;
  }
  
  public PBinder getPBinder() {
    return binder;
  }
  
  public PNameCoder getClassPNameCoder() {
    return classPNC;
  }
  
  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference " + fn);
  }
  
  public String getClassName()  {
    return JORM_CLASS_NAME;
  }

  public org.objectweb.jorm.api.PClassMapping getGenClassMapping()
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  
  public org.objectweb.jorm.api.PClassMapping getGenClassMapping(String fn)
    throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain " +
      "references to generic class");
  }


  public boolean isConform(String mapperName) {
    // Prefix test, so for example "rdb" and "rdb.mysql" both conform.
    return mapperName.startsWith(MAPPER_NAME);
  }
  
  public String getProjectName() {
    return PROJECT_NAME;
  }
  
  public MetaObject getMetaInfo() {
    return metaClass;
  }
  
  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }
  
  // -- polymorphic mapping methods
  
  public void setPBinder(PBinder pBinder) {
    binder = pBinder;
  }
  
  public void setClassPNameCoder(PNameCoder pnc)
    throws PException {
    classPNC = pnc;
  }
  
  public PBinding createPBinding() throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }
    // Each call builds a fresh ClassIdBinding tied to this mapping through init.
    PBinding binding = new ClassIdBinding();
    binding.init(this);
    return binding;
  }
  
  public Iterator getPNameIterator(Object conn)
    throws PException {
    // Plain extent: no subtypes, no prefetching and no transaction context.
    return getPNameIterator(conn, false, false, null);
  }
  
  /**
   * Picks one SQL query and the 1-based column index where CN starts, runs the query and passes
   * statement, result set, binder and index to a ClassIdResultIterator.
   */
  public PNameIterator getPNameIterator(Object conn, boolean withSubType,
    boolean prefetching, Object txctx) throws PException {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      String mapperName = mapper.getMapperName();
      // Only the part before the first dot names the mapping in the meta-information, e.g.
      // "rdb.postgres" becomes "rdb".
      if(mapperName.indexOf(".") != -1) {
        mapperName = mapperName.substring(0, mapperName.indexOf("."));
      }
      // retrieve rdb class mapping
      RdbMapping rdbm = (RdbMapping) 
        mapper.getMetaInfoManager().getClass(getClassName()).
        getClassProject(getProjectName()).
        getMapping(mapperName);
      RdbClassMapping rdbcm = (RdbClassMapping)rdbm.getClassMapping();
      String queryToExecute = "";
      int beginIndex = 0;
      // With subtypes the inheritance query from the RDB class mapping is used, keyed on
      // jf_ClassId.CN, and CN starts one column after that query's extent fields.
      if (withSubType) {
        String pk = "jf_ClassId.CN";
        queryToExecute = rdbcm.getRdbInheritanceQuery().getExtentQuery(
          mapper, prefetching, true, pk, this);
        beginIndex = rdbcm.getRdbInheritanceQuery().
          getExtentFieldsNames(prefetching, true).size() + 1;
      } else {
        queryToExecute = prefetching ? prefetchedExtentQuery : extentQuery ;
        // Trace: prefetchedExtentQuery selects CID, CN, CN aliased pk0, so the key is column 3;
        // extentQuery selects CN alone, so it is column 1.
        beginIndex = prefetching ? 3 : 1;
      }
      PreparedStatement ps =
        connection.prepareStatement(queryToExecute);
      ResultSet rs;
      try {
        rs = ps.executeQuery();
      } catch (SQLException e) {
        // The iterator that would otherwise receive the statement is never built on this path, so
        // the statement is closed here before the error propagates.
        ps.close();
        throw e;
      }
      // On success neither the statement nor the result set is closed here; both are passed on to
      // the iterator.
      it = new ClassIdResultIterator(txctx,
        ps, rs, binder, prefetching, withSubType, logger,
        beginIndex, this);
    } catch (SQLException e) {
      // Both SQL and Medor failures are reported as PExceptionIO.
      throw new PExceptionIO(e, "SQL problem while computing the PName "
        + "Iterator: class <ClassId>.");
    } catch (MedorException e) {
      throw new PExceptionIO(e, "Medor problem while initializing the "
        + "PName Iterator: class <ClassId>.");
    }
    return it;
  }

  /**
   * Returns null when the PType has no subtypes; otherwise looks up one mapping per subtype by its
   * JORM name through the mapper.
   */
  public org.objectweb.jorm.api.PClassMapping[] getSubPCMs()
    throws PException {
    PType ptype = getPType();
    if (ptype == null) {
      throw new PException("No PType defined for the PClassMapping of the class" +
        JORM_CLASS_NAME);
    }
    PType[] subTypes = ptype.getSubTypes();
    if ((subTypes == null) || (subTypes.length == 0))
      return null;
    // determine subPCM
    if ((subPCMs == null) || (subPCMs.length != subTypes.length)) {
      PMapper mapper = getPMapper();
      subPCMs = new PClassMapping[subTypes.length];
      for (int i = 0 ; i<subTypes.length; i++) {
      	subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
      }
    }
    return subPCMs;
  }
  
  public synchronized PName resolve(Object conn, PName pname)
    throws PException {
    // Returns the given name unchanged; no lookup against the database is made.
    return pname;
  } 
  
  public boolean match(Object obj, boolean intermediaryTuple)
    throws PException {
    // Always false, so this mapping never claims a tuple as its own.
    return false;
  } 

  /**
   * Because match returns false, the binder always comes from the subclass mappings, which means
   * subPCMs must already have been filled by getSubPCMs.
   */
  public PName getDecodedPName(TupleCollection tc, PName pname, boolean intermediaryTuple)
    throws PException {
    PBinder binder = null;
    // check that the pname is of the current type 
    if (match(tc, intermediaryTuple)) {
      binder = getPBinder();
    } else { // determine subPCM
      boolean match = false;
      // The loop stops right after the first mapping whose match succeeds, so that mapping's
      // binder is the one kept.
      for (int i = 0 ; i<subPCMs.length && !match ; i++) {
        match = subPCMs[i].match(tc, intermediaryTuple);
        binder = subPCMs[i].getPBinder();
      }
      if (!match) {
        throw new PException("Problem with Medor while resolving pname on the "+
          "PCM " + JORM_CLASS_NAME + ". No class " +
          "found for the pname " + pname.toString() + ".");
      }
    }
    // Re-decodes the name through the chosen binder by passing it its encoded string form.
    return binder.decodeString(pname.encodeString());
  }

  public void configureRefFields(PClassMapping.ReferenceConfigurator rc)
    throws PException, UnsupportedOperationException {
  }

  // -- Implementation of other methods (not included in interfaces)

  public PType getPType() {
    // The PType is held by the binder, not by this mapping, so both accessors need a binder to be
    // set.
    return binder.getPType();
  }

  public void setPType(PType pType) {
    binder.setPType(pType);
  }




  // -- Implementation of PBinding code

  // ---------------------------------------------------------------

  public void write(PBinding pb, Object conn, PAccessor pa)
    throws PException {
    // Validates the accessor, asks PStateGraph for the next state with action code 7, then
    // dispatches on the current status to the delete, insert or update helper; a helper returning
    // SQL text instead of null becomes a PExceptionIO.
    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    // Check pa type
    if (pa == null)
      throw new PExceptionProtocol("Accessor must not be null");
    // A ClassIdAccessor is preferred; a PAccessorGen is used through the classId_NAME field;
    // exactly one of the two locals is non-null after this check.
    if (pa instanceof ClassIdAccessor)
        paccessor = (ClassIdAccessor) pa;
    else if (pa instanceof PAccessorGen)
      paccessorGen = (PAccessorGen)pa;
    else
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    byte status = pb.getStatus();
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);
    // A next state of 5 from the state graph is treated as refusal and nothing is written.
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized WRITE operation, status=" +
        status);
    // The connection object is narrowed to a JDBC Connection before any statement is prepared.
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {
      if (status == 2) { // Remove operation
        if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Remove");
        }
        String sqlquery = deletejf_ClassIdTable( connection,  conn,  paccessorGen,  paccessor, pb.getPName());
        if (sqlquery != null)
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]:"
              + " problematic SQL query -> {" + sqlquery + "}");
      } else if (status == 3) { // Insert operation
        if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Insert");
        }
        String sqlquery = insertjf_ClassIdTable( connection,  conn,  paccessorGen,  paccessor, pb.getPName());
        if (sqlquery != null)
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]:"
              + " problematic SQL query -> {" + sqlquery + "}");
      } else if (status == 1) { // Update operation
        if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Update");
        }
        String sqlquery = updatejf_ClassIdTable( connection,  conn,  paccessorGen,  paccessor, pb.getPName());
        if (sqlquery != null)
          throw new PExceptionIO("Risk to loose modifications to class [ClassId]: "
              + "problematic SQL query -> {" + sqlquery + "}");
      }
    } catch (SQLException se) {
      // When any of these exceptions is thrown, the status update below is skipped and the binding
      // keeps its old status.
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    } catch (RdbAdapterException rae) {
      throw new PExceptionIO(rae, "SQL problem while writing the DSI.");
    }
    ((PBindingCtrl)pb).setStatus(nextState);
  }

  /**
   * Binds the encoded PName to readQuery, requires at least one row and copies CID from column 1
   * into the accessor; errors are held until the statement and result set are closed.
   */
  public void read(PBinding pb, Object conn, PAccessor pa)
    throws PException {
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Read");
    }
    byte status = pb.getStatus();
    byte nextState;
    ClassIdAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    // Check pa type
    if (pa == null)
      throw new PExceptionProtocol("Accessor must not be null");
    if (pa instanceof ClassIdAccessor)
        paccessor = (ClassIdAccessor)pa;
    else if (pa instanceof PAccessorGen)
      paccessorGen = (PAccessorGen)pa;
    else
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    // check state
    nextState = PStateGraph.nextStatePBinding(status, (byte) 6);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized READ operation, status=" +
        status);
    // retrieve fields
    PName pname = pb.getPName();
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    // Holds the first failure so that an error while closing in the finally block cannot replace
    // it.
    PException resex = null;
    try {
      pstmt = connection.prepareStatement(readQuery);
      // index starts at 1
      adapter.setString(pstmt, 1, pname.encodeString());
      resultSet = pstmt.executeQuery();
      // A missing row raises PExceptionNoDSI, which the first catch stores unchanged instead of
      // wrapping it as an I/O problem.
      if (! resultSet.next()) {
        throw new PExceptionNoDSI("No entry matching with the following "+
          "identifier: "+pname);
      }
      if (paccessor != null)
          paccessor.paSetClassId(adapter.getLong(resultSet, 1, -1L));
      else if (paccessorGen != null) {
        paccessorGen.paSetLongField(classId_NAME,
          adapter.getLong(resultSet, 1, -1L));
      }
    } catch (PException pe) {
      resex = pe;
    } catch (Exception pe) {
      // Catches SQLException, IOException and RdbAdapterException
      // from rs.next() and adapter.getLong();
      resex = new PExceptionIO(pe, "Problem while reading the DSI.");
    } finally {
      try {
        if (resultSet != null) {
          resultSet.close();
          resultSet = null;
        }
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      } catch (SQLException se) {
        // A close failure is reported only when the read itself succeeded.
        if (resex == null)
          resex = new PExceptionIO(se, "Problem while closing ResultSet "
            + "or Statment");
      }
      // Rethrown after both resources are closed, so the status below is set only on a successful
      // read.
      if (resex != null)
        throw resex;
    }
    ((PBindingCtrl)pb).setStatus(nextState);
  }
  
  // ---------------------------------------------------------------
  
  public void read(PBinding pb, Object conn, PAccessor pa, Object tx)
    throws PException {
    // Uses the prefetch cache only when both the cache and a transaction context exist; otherwise,
    // or when no tuple was prefetched for this PName, falls back to the SQL read.
    PrefetchCache pc = getPMapper().getPrefetchCache();
    // !!!! be carefull when tx is null you have too 
    // find the good one by classic means
    if (pc==null || tx==null) {
      read(pb, conn, pa);
    } else { // useful for read objects retrieved by extent
      PName pname = pb.getPName();
      try {
        Tuple tuple = pc.getPrefetchTuple(pname, this, tx);
        if (tuple == null)
          read(pb, conn, pa);
        else {
          // Check pa type
          ClassIdAccessor paccessor = null;
          PAccessorGen paccessorGen = null;
          if (pa == null)
            throw new PExceptionProtocol("Accessor must not be null");
          // Same accessor and state checks as the SQL read, applied only once a prefetched tuple
          // has been found.
          if (pa instanceof ClassIdAccessor)
              paccessor = (ClassIdAccessor)pa;
          else if (pa instanceof PAccessorGen)
            paccessorGen = (PAccessorGen)pa;
          else
            throw new PExceptionProtocol("Wrong type of accessor: " + pa);
          // check state
          byte status = pb.getStatus();
          byte nextState = PStateGraph.nextStatePBinding
            (status, (byte) 6);
          if (nextState == 5)
            throw new PExceptionProtocol("Unauthorized READ operation, status="
              + status);
          // retrieve fields

          if (paccessor != null)
            paccessor.paSetClassId(tuple.getLong(1));
          else if (paccessorGen != null)
            paccessorGen.paSetLongField(classId_NAME, tuple.getLong(1));
          ((PBindingCtrl)pb).setStatus(nextState);
        }
      } catch (MedorException me) {
        // Medor errors from the cache lookup or from reading the tuple are wrapped as protocol
        // errors.
        throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
      }
    }
  }

  // ---------------------------------------------------------------
  
  public boolean exist(PBinding pb, Object conn)
    throws PException {
    // Reports whether a row with this PName's CN exists, after checking the transition with action
    // code 5.
    if (logger != null && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Exist");
    }
    byte status = pb.getStatus();
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 5);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" +
        status);
    ((PBindingCtrl)pb).setStatus(nextState);
    // test if pname exists
    PName pname = pb.getPName();
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PException resex = null;
    boolean exist = false;
    try {
    pstmt = connection.prepareStatement(
      "SELECT jf_ClassId.CN FROM jf_ClassId WHERE jf_ClassId.CN = ?");
      adapter.setString(pstmt, 1, pname.encodeString());
      rs = pstmt.executeQuery();
      // True when at least one row matches; duplicate CN rows still give true.
      exist = rs.next();
    } catch (SQLException se) {
      // Only SQLException is caught; close errors are reported only if the query itself succeeded,
      // and the held error is rethrown after cleanup.
      resex = new PExceptionIO(se,
        "SQL problem while testing the existence of a DSI.");
    } finally {
      try {
        if (rs != null) {
          rs.close();
          rs = null;
        }
        if (pstmt != null) {
          pstmt.close();
          pstmt = null;
        }
      } catch (SQLException se) {
        if (resex == null)
          resex = new PExceptionIO(se, "Problem while closing ResultSet "
            + "or Statment");
      }
      if (resex != null)
        throw resex;
    }
    return exist;
  }


  /**
   * Maps a target PClassMapping to an int[] of indexes; adding the same target again replaces its
   * array, and an unknown target yields null from getIndexesTable.
   */
  private HashMap associationTable = new HashMap();

  public HashMap getAssociationTable() {
    return associationTable;
  }

  public void addAssociation(PClassMapping targetClass, int[] indexes) {
    associationTable.put(targetClass, indexes);
  }

  public int[] getIndexesTable(PClassMapping targetClass) {
    return (int[]) associationTable.get(targetClass);
  }

  /**
   * Set during init or init(pmsm); supplies column SQL types, query text and every parameter bind
   * and column read in this class.
   */
  public RdbAdapter adapter;

  /**
   * Updates CID for the row whose CN is the encoded PName and returns null only if exactly one row
   * changed, otherwise the SQL text for write to report; write guarantees that one of the two
   * accessors is non-null.
   */
  private String updatejf_ClassIdTable(Connection connection, Object conn,   PAccessorGen paccessorGen,  ClassIdAccessor paccessor, PName pname) throws PException, SQLException, IOException, RdbAdapterException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
        pstmt = connection.prepareStatement(
            "UPDATE jf_ClassId SET CID = ? WHERE CN = ?");
        adapter.setLong(pstmt, 1, paccessor.paGetClassId());
        nullField = pname.encodeString();
        // A null encoded name is bound as SQL NULL with the string type code instead of through
        // setString.
        if (nullField == null)
          adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
        else
          adapter.setString(pstmt, 2, (String) nullField);
      } else if (paccessorGen != null) {
        res = "UPDATE jf_ClassId SET CID = ? WHERE CN = ?";
        pstmt = connection.prepareStatement(
            "UPDATE jf_ClassId SET CID = ? WHERE CN = ?");
        adapter.setLong(pstmt, 1, paccessorGen.paGetLongField(classId_NAME));
        nullField = pname.encodeString();
        if (nullField == null)
          adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
        else
          adapter.setString(pstmt, 2, (String) nullField);
      }
      // Any count other than 1 keeps the SQL text, e.g. 0 rows when no CN matches or 2 when CN is
      // duplicated, and write then throws.
      if (pstmt.executeUpdate() == 1) {
        res = null;
      }
    } finally {
      // Closed in finally so the statement is released even if binding or execution throws.
      if (pstmt != null) {
    pstmt.close();
    pstmt = null;
      }
    }
    return res;
  }


  /**
   * Inserts CID then CN, with the same null handling and the same exactly-one-row rule for a null
   * result as the update helper.
   */
  private String insertjf_ClassIdTable(Connection connection, Object conn,   PAccessorGen paccessorGen,  ClassIdAccessor paccessor, PName pname) throws PException, SQLException, IOException, RdbAdapterException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement(
            "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
        adapter.setLong(pstmt, 1, paccessor.paGetClassId());
        nullField = pname.encodeString();
        if (nullField == null)
          adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
        else
          adapter.setString(pstmt, 2, (String) nullField);
      } else if (paccessorGen != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement(
            "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
        adapter.setLong(pstmt, 1, paccessorGen.paGetLongField(classId_NAME));
        nullField = pname.encodeString();
        if (nullField == null)
          adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
        else
          adapter.setString(pstmt, 2, (String) nullField);
      }
      if (pstmt.executeUpdate() == 1) {
        res = null;
      }
    } finally {
      if (pstmt != null) {
    pstmt.close();
    pstmt = null;
      }
    }
    return res;
  }


  /**
   * Deletes the row whose CN equals the encoded PName; returns the SQL text unless exactly one row
   * was removed.
   */
  private String deletejf_ClassIdTable(Connection connection, Object conn,   PAccessorGen paccessorGen,  ClassIdAccessor paccessor, PName pname) throws PException, SQLException, RdbAdapterException {
    Object nullField = null;
    String res = null;
    PreparedStatement pstmt = null;
    try {
      res = "DELETE FROM jf_ClassId WHERE CN = ?";
      pstmt = connection.prepareStatement(
          "DELETE FROM jf_ClassId WHERE CN = ?");
      nullField = pname.encodeString();
      if (nullField == null)
        adapter.setNull(pstmt, 1, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
      else
        adapter.setString(pstmt, 1, (String) nullField);
      if (pstmt.executeUpdate() == 1) {
        res = null;
      }
    } finally {
      if (pstmt != null) {
    pstmt.close();
    pstmt = null;
      }
    }
    return res;
  }


  /**
   * Filled by the compute*Query methods during init; readQuery takes the encoded PName as its
   * single parameter.
   */
  public String readQuery = null;
  public String prefetchedExtentQuery = null;
  public String extentQuery = null;

  private JoinedTable getJoinedTable() {
    // A single table with no joins, used for both the queries and the prefetch table list.
    JoinedTable jt = new JoinedTable("jf_ClassId");
    return jt;
  }
  
  /** @see RdbPrefetchablePCM#getPrefetchSelectCols() */
  public String[] getPrefetchSelectCols() {
    // CID comes first, which is why prefetched tuples are read at position 1 for the class id.
    return new String[] { "jf_ClassId.CID", "jf_ClassId.CN" };
  }

  /** @see RdbPrefetchablePCM#getPrefetchWhereClause() */
  public String getPrefetchWhereClause() {
    // Null means no extra filter on the prefetch query.
    return null;
  }

  /** @see RdbPrefetchablePCM#getCNId2Column() */
  public Properties getCNId2Column() {
    Properties p = new Properties();
    // The only identifier column is jf_ClassId.CN.
    p.setProperty("", "jf_ClassId.CN");
    return p;
  }
    
  /** @see RdbPrefetchablePCM#getPrefetchTables() */
  public List getPrefetchTables() {
    return Collections.singletonList(getJoinedTable());
  }

  public void computeReadQuery() {
    // Selects CID then CN filtered on CN, so column 1 of its result is the class id used by read.
    readQuery = adapter.getQuery("jf_ClassId.CID, jf_ClassId.CN", Collections.singletonList(getJoinedTable()), "jf_ClassId.CN = ?", false, false);
  }
  
  public void computeExtentQuery() throws ExpressionException {
    // Built once; later calls keep the existing string.
    if (extentQuery == null)
      extentQuery = adapter.getQuery("jf_ClassId.CN", Collections.singletonList(getJoinedTable()), null, false, false);
  }
  
  public void computePrefetchedExtentQuery() {
    if (prefetchedExtentQuery == null) {
      // CN is selected a second time under the alias made from "pk0", which is why the prefetched
      // extent uses column 3 as the start of the key.
      prefetchedExtentQuery = adapter.getQuery("jf_ClassId.CID, jf_ClassId.CN, jf_ClassId.CN" +
        adapter.getColumnAliasExpr("pk0")
        +"", Collections.singletonList(getJoinedTable()), null, false, false);
    }
  }
  
  /** @see PClassMappingDecoder#decode(ResultSet, int, Object) */
  public PName decode(ResultSet rs, int startindex, Object png)
    throws IOException, SQLException, PException {
    // Reads the CN string at the given 1-based column and turns it into a PName through classPNC,
    // so setClassPNameCoder must have been called first.
    return classPNC.decodeString(adapter.getString(rs, startindex, null));
  }
  
  // -- Other methods (logging)
  
  public Logger logger;
  public LoggerFactory loggerFactory;
  
  public void setLogger(Logger log) {
    // May stay null; each debug log call in this class checks for null before using it.
    logger = log;
  }
  
  public void setLoggerFactory(LoggerFactory loggerFactoryParam) {
    loggerFactory = loggerFactoryParam;
  }
  
  public Logger getLogger() {
    return logger;
  }
  
  public LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }
}
