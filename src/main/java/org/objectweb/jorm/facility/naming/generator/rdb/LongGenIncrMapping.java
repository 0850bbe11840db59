/*
 * Persists, for each encoded name, a long next-id value in one relational table, jf_LongGen, whose
 * Name column is the key and whose Id column holds the value. Initialization binds the mapping to
 * an RDB mapper: it creates the PType, fetches the adapter, registers both columns with the
 * structures manager, then builds the SQL text for read, extent and prefetched-extent queries. At
 * run time write runs one DELETE, INSERT or UPDATE chosen by the binding status, read fills the
 * accessor's Id from the database or from a prefetch tuple, and exist probes the key.
 * getPNameIterator runs an extent query and hands the rows to an iterator that uses decode to turn
 * the Name column into PNames. The adapter, the binder holding the PType and the query strings are
 * shared by all these paths.
 */
package org.objectweb.jorm.facility.naming.generator.rdb;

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
import org.objectweb.jorm.facility.naming.generator.LongGenIncrAccessor;
import org.objectweb.jorm.facility.naming.generator.LongGenIncrBinding;
import org.objectweb.jorm.facility.naming.generator.LongGenIncrMgr;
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
 * Serves at once as class mapping, mapping control, result-set PName decoder and prefetchable
 * mapping, so the mapper, the iterator and the prefetch cache all work on this one instance and
 * share its adapter, binder and query strings.
 */
public class LongGenIncrMapping
    extends LongGenIncrMgr
    implements PClassMapping, PClassMappingCtrl, Loggable, PClassMappingDecoder, RdbPrefetchablePCM {

  /**
   * Mapper and project constants.
   */
  protected final static String MAPPER_NAME        = "rdb";
  /**
   * Returned by getProjectName and used by getPNameIterator to choose the class project whose RDB
   * mapping supplies the inheritance query.
   */
  protected final static String PROJECT_NAME       = "facility";

  /*
   * Constants representing the schema attributes
   */
  protected final static String nextId_NAME = "nextId";
  protected final static String name_NAME = "name";


  /**
   * Super class information.
   */
  private final static String[][] SUPER_TYPES = {};
  /**
   * Used as the PType name, as the structures-manager class key and as the meta-info lookup key,
   * so changing it changes all three at once.
   */
  protected final static String JORM_CLASS_NAME = "org.objectweb.jorm.facility.naming.generator.LongGenIncr";

  
  /**
   * The external components of the RDB PClassMapping.
   */ 
  private PBinder           binder;
  /**
   * Set through setClassPNameCoder; decode calls it on every row, so it must be set before any
   * PName iterator or prefetch decodes rows.
   */
  private PNameCoder        classPNC;

  /**
   * Local vars:
   */
  private org.objectweb.jorm.metainfo.api.Class moc;
  /**
   * Assigned from the callback in the first init, or taken from the structures manager in
   * init(pmsm) when that runs with no mapper yet.
   */
  private PMapper mapper;
  /**
   * Filled lazily by getSubPCMs; getDecodedPName reads the field directly and does not fill it.
   */
  private PClassMapping[] subPCMs = null;
  private int beginIndex = 0;

  private QueryTree queryTree = null;
  private FieldOperand[] fieldOperands = null;
  private String[] compositeFieldNames = null;

  /*
   * PClassMapping methods
   */
  public void setPNameCoder(PNameCoder pnc) throws PException, UnsupportedOperationException {
    // The class has no reference fields and is not a generic class, so this setter, its siblings
    // and the matching getters all reject the call with UnsupportedOperationException.
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setPNameCoder(String fieldName, PNameCoder pnc) throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference: " + fieldName);
  }

  public void setGenClassMapping(PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public void setGenClassMapping(String fieldName, PClassMapping pcm) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * PClassMappingCtrl API
   */
  public void init(PMappingCallback callback, MetaObject metaclass) throws PException {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) 
      logger.log(BasicLevel.DEBUG, "");
    // The callback is cast to PMapperRdb below, so init works only with an RDB mapper; any other
    // mapper raises ClassCastException, which the catch wraps into a PException.
    mapper = callback;
    moc = (org.objectweb.jorm.metainfo.api.Class)metaclass;
     
    // Initialization of the PType
    PType ptype = mapper.getPTypeSpace().createPType(
        JORM_CLASS_NAME,
        SUPER_TYPES);    
    // setPType delegates to the binder, so setPBinder must have been called before init.
    setPType(ptype);

    try {
      // The adapter is needed by init(pmsm) for column SQL types and by the compute query methods,
      // hence it is fetched before both.
      adapter = ((PMapperRdb)mapper).getRdbAdapter();
      if (adapter==null) {
	throw new PException("No rdb adapter found on the mapper: " + mapper);
      }
      // Registers the table columns and marks the class defined; since adapter is already set, the
      // adapter lookup inside is skipped.
      init(mapper.getPMappingStructuresManager());
    } catch (Exception e) {
      // An RdbAdapterException is reported as a column type error; any other failure aborts init
      // too, before the queries are built.
      if (e instanceof RdbAdapterException)
        throw new PException(e, "Column type computing error: ");
      else throw (e instanceof PException) ? (PException) e : new PException(e);
    }

    // Queries are built only once the adapter exists; the read query is rebuilt on every init,
    // while the two extent queries keep any earlier value.
    this.computeReadQuery();
    try {
      this.computeExtentQuery();
    } catch (ExpressionException e) {
      throw new PException(e);
    }
    this.computePrefetchedExtentQuery();
  }

  public void setProjectName(String project) {
    // do nothing
  }

  public void init(PMappingStructuresManager pmsm) throws PException {
    // The class is declared first, its columns are added next and it is marked defined last.
    pmsm.declareClass(JORM_CLASS_NAME);

    try {
      RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager)pmsm;
      // When this runs directly rather than from the callback init, mapper and adapter are
      // recovered from the RDB structures manager.
      if (mapper == null) {
         mapper = msm.getPMapper();
      }
      if (adapter==null) {
	adapter = ((PMapperRdb)mapper).getRdbAdapter();
	if (adapter==null) {
	  throw new PException("No rdb adapter found on the mapper: " + mapper);
	}
      }
      // Name stores the encoded PName with a string SQL type of size 252 and Id stores the long
      // value; the flag arguments are passed to the manager as given.
      msm.addTableColumn(JORM_CLASS_NAME, 
			 "jf_LongGen", 
			 "Name",
			 adapter.getSqlType(PTypeSpace.STRING.getTypeCode(), true, 252, -1),
			 false,
			 true,
			 true);
      msm.addTableColumn(JORM_CLASS_NAME, 
			 "jf_LongGen", 
			 "Id", 
			 adapter.getSqlType(PTypeSpace.LONG.getTypeCode(), false, -1, -1),
			 false,
			 false,
			 true);
    } catch (Exception e) {
      // Any failure here, including a cast failure for a non-RDB manager, is reported with its
      // message text only.
      throw new PException("Error while registering mapping structures: " + e.getMessage());
    }
       		
    classDefined(pmsm);
  }

  protected void classDefined() throws PException {
    // Uses the structures manager held by the mapper, so mapper must be set before this call.
    classDefined(mapper.getPMappingStructuresManager());
  }

  /**
   * Notifies the mapping structures manager that this class is defined.
   */

  public void classDefined(PMappingStructuresManager pmsm) throws PException {
    if (pmsm == null) {
      throw new PException(
          "PMappingStructureManager is null: " + 
          JORM_CLASS_NAME +
          " cannot be registered in a cluster."
      );
    }
    pmsm.classDefined(JORM_CLASS_NAME);
    
  }  

  /**
   * PClassMapping GET/SET methods
   */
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

  public PNameCoder getPNameCoder(String fieldName) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference " + fieldName);

  }

  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  public PClassMapping getGenClassMapping(String fieldName) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Check if this PClassMapping is conform with mapper corresponding to the passed name.
   *
   * @param mapperName The mapper name
   * @return true if the mapper corresponds to this PClassMapping, false otherwise.
   */
  public boolean isConform(String mapperName) {
    // A prefix test: "rdb" and any name starting with it, such as "rdb.x", conform; a null name
    // throws NullPointerException.
    return mapperName.startsWith(MAPPER_NAME);
  }

  /**
   * Get the project name that is used for different mapping instances of the same class.
   *
   * @return the name of the project
   */
  public String getProjectName() {
    return PROJECT_NAME;
  }

  /**
   * Get the meta information for the Jorm PClassMapping.
   */
  public MetaObject getMetaInfo() {
    return moc;
  }

  /**
   * Get the list of super class names
   */
  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }

  /**
   * PClassMappingCtrl GET/SET methods
   */
  public void setPBinder(PBinder pbinder) {
    binder = pbinder;
  }

  public void setClassPNameCoder(PNameCoder pnc) throws PException {
    classPNC = pnc;
  }

  /**
   * PBinding factory method.
   */  
  public PBinding createPBinding() throws PException {
    PBinding binding;
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) 
      logger.log(BasicLevel.DEBUG, "");     
    // Each call builds a fresh binding and initializes it against this mapping.
    binding = new LongGenIncrBinding();
    binding.init(this);
    return binding;
  }

  public Iterator getPNameIterator(Object conn) throws PException {
     // Plain extent: no subtypes, no prefetching and no transaction context.
     return getPNameIterator(conn, false, false, null);
  }

  public PNameIterator getPNameIterator(Object conn, boolean withSubType, boolean prefetching, Object txctx) throws PException {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try { 
      String mapperName = mapper.getMapperName();
      // Keeps only the part before the first dot, so "rdb.x" becomes "rdb", the key under which
      // the meta-info mapping is looked up.
      if (mapperName.indexOf(".")!=-1) mapperName = mapperName.substring(0, mapperName.indexOf("."));
      RdbMapping rdbm = (RdbMapping)mapper.getMetaInfoManager().getClass(getClassName()).getClassProject(getProjectName()).getMapping(mapperName) ;
      RdbClassMapping rdbcm = (RdbClassMapping)rdbm.getClassMapping();
      String queryToExecute = "";
      // This local shadows the field and tells the iterator which result column holds the name.
      int beginIndex = 0;
      if (withSubType) {
        String pk = "jf_LongGen" + "." + "Name";
	// With subtypes the inheritance query fixes the columns and the name comes after the extent
	// fields, so its index is their count plus one.
	queryToExecute = rdbcm.getRdbInheritanceQuery().getExtentQuery(mapper, prefetching, true, pk, this);
	beginIndex = rdbcm.getRdbInheritanceQuery().getExtentFieldsNames(prefetching, true).size() + 1;
      } else {
	queryToExecute = prefetching ? prefetchedExtentQuery : extentQuery;
	// Without subtypes the name is column 3 of the prefetched extent query and column 1 of the
	// plain one.
	beginIndex = prefetching ? 3 : 1;
      }
      // If executeQuery fails the statement is closed here; on success the statement and result
      // set are handed to the iterator and not closed in this method.
      PreparedStatement ps = connection.prepareStatement(queryToExecute);
      ResultSet rs;
      try {
        rs = ps.executeQuery();
      } catch (SQLException e) {
        ps.close();
        throw e;
      }
      it = new LongGenIncrResultIterator(txctx, ps, rs,
	  binder, prefetching, withSubType, logger, beginIndex, this);
      return it;
    } catch (SQLException e) {
      throw new PExceptionIO(e, 
          "SQL problem while computing the PName Iterator: class <LongGenIncr>.");
    } catch (MedorException e) {
      throw new PExceptionIO(e, 
          "Medor problem while initializing the PName Iterator: class <LongGenIncr>.");
    }
  }

  public PClassMapping[] getSubPCMs() throws PException {
    PType ptype = getPType();
    if (ptype == null) {
      throw new PException(
          "No PType defined for the PClassMapping of the class" +
          JORM_CLASS_NAME
      );
    }      
    PType[] subTypes = ptype.getSubTypes();
    if ((subTypes == null) || (subTypes.length == 0)) {
      // Null, not an empty array, means the PType has no subtypes.
      return null;
    }
    // The cached array is reused while the subtype count is unchanged; a different count rebuilds
    // it through mapper lookups by JORM name.
    if (subPCMs != null && subPCMs.length == subTypes.length) {
      return subPCMs;
    }
    PMapper mapper = getPMapper();
    subPCMs = new PClassMapping[subTypes.length];
    for (int i = 0; i < subTypes.length; i++) {
      subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
    }
    return subPCMs;
  }

  /**
   * PClassMappingDecoder API
   */
  public synchronized PName resolve(Object conn, PName pname) 
  throws PException {
    // Useless in Rdb case as tables values are accessible aside
    return pname;
  }

  /**
   * PBindable API
   */
  public boolean match(Object obj, boolean intermediaryTuple) throws PException {
    // Always false, so getDecodedPName always falls through to the subclass mappings.
    return false;
  }

  public PName getDecodedPName(TupleCollection tupleCollection, PName pname, boolean intermediaryTuple) throws PException {
    PBinder binder = null;
    if (match(tupleCollection, intermediaryTuple)) {
      binder = getPBinder();
    } else {
      boolean match = false;
      // The loop stops after the first subclass that matches, and binder is assigned in that same
      // pass, so it ends as the matching subclass's binder.
      for (int i = 0; i < subPCMs.length && !match; i++) {
        match = subPCMs[i].match(tupleCollection, intermediaryTuple);
        binder = subPCMs[i].getPBinder();
      }
      if (!match) { 
        throw new PException("Problem with Medor while resolving pname on the PCM " + JORM_CLASS_NAME + ". No class found for the pname " + pname.toString() + '.');
      }  
    }
    // Re-creates the name through the chosen binder by round-tripping its encoded string.
    return binder.decodeString(pname.encodeString());
  }

  /**
   * Gets the data from aggregated tuples and put it into the fields of a aggregated 
   * fields of a containing object.
   * For example, for a 1 to 1 relationship between A and B, A has a reference comp to B point 
   * and B has an inverse reference source to A. Any reference of A to B, is recorded in a tuple
   * thanks to a fieldOperand reference to B structure. During the field setting of A, the reference
   * of B pointed has a null value. This method sets the correct reference to B in A and the 
   * inverse reference in B, with somethig like the following code:
   * A a = someobjectA;
   * B b = a->B;
   * b->A = a;
   * It makes the constraint between A and B.
   */
  public void configureRefFields(ReferenceConfigurator referenceConfigurator) throws PException, UnsupportedOperationException {
    // No need to enter in Class which doesn't need inverse field.
  }

  /**
   * PClassMapping API
   */

  public PType getPType() {
    // The PType lives in the binder, so getPType and setPType both need setPBinder called first.
    return binder.getPType();
  }

  public void setPType(PType ptype) {
    binder.setPType(ptype);
  }

  /**
   * WRITE protocol
   * Supported state transitions: 
   * -> UPDATED
   * -> INSERTED
   * -> REMOVED
   */
  public void write(PBinding binding, Object conn, PAccessor accessor)
  throws PException {
    LongGenIncrAccessor    paccessor = null;
    PAccessorGen  paccessorGen = null;
    if (accessor == null) { throw new PExceptionProtocol("Accessor must not be null");}
    // The specific accessor takes precedence; otherwise the generic PAccessorGen is used, and each
    // SQL helper branches on whichever one is non-null.
    if (accessor instanceof LongGenIncrAccessor) paccessor = (LongGenIncrAccessor)accessor;
    else if (accessor instanceof PAccessorGen) paccessorGen = (PAccessorGen)accessor;
    else {
      throw new PExceptionProtocol("Wrong type of accessor: " + accessor);
    }
    byte status = binding.getStatus();
    // 7: write action
    byte nextState = PStateGraph.nextStatePBinding(status, (byte) 7);

    // 5: transition not allowed
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized WRITE operation, status=" + status);

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

    try {
      String sqlquery = null;
      // Statuses 2, 3 and 1 select delete, insert and update; any other status runs no SQL but
      // still receives nextState at the end.
      if (status == 2) {
        // REMOVE
        if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) 
	  logger.log(BasicLevel.DEBUG, "Remove");
	sqlquery = deletejf_LongGenTable(connection, conn, paccessorGen, paccessor, binding.getPName());
	// A non-null result means the statement did not affect exactly one row; the SQL text goes into
	// the error, and the binding status is left unchanged.
	if (sqlquery!=null) throw new PExceptionIO("Risk to loose modifications to class ["
	      + "LongGenIncr" + "]: problematic SQL query -> {"
	      + sqlquery + "}");
      } 
      else if (status == 3) {
        // INSERT
        if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) 
	  logger.log(BasicLevel.DEBUG, "Insert");
	sqlquery = insertjf_LongGenTable(connection, conn, paccessorGen, paccessor, binding.getPName());
	if (sqlquery!=null) throw new PExceptionIO("Risk to loose modifications to class ["
	      + "LongGenIncr" + "]: problematic SQL query -> {"
	      + sqlquery + "}");
      } 
      else if (status == 1) {
        // UPDATE
        if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG))
	  logger.log(BasicLevel.DEBUG, "Update");
	sqlquery = updatejf_LongGenTable(connection, conn, paccessorGen, paccessor, binding.getPName());
	if (sqlquery!=null) throw new PExceptionIO("Risk to loose modifications to class ["
	      + "LongGenIncr" + "]: problematic SQL query -> {"
	      + sqlquery + "}");
      }
    } catch (SQLException se) {
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");      
    } catch (RdbAdapterException rae) {
      throw new PExceptionIO(rae, "SQL problem while writing the DSI.");
    }
    ((PBindingCtrl)binding).setStatus(nextState);
  }

  /**
   * READ Protocol: REPEATABLE
   * Supported state transitions: 
   * -> UPTODATE
   */
  public void read(PBinding binding, Object conn, PAccessor accessor)
  throws PException {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) 
      logger.log(BasicLevel.DEBUG, "Read");     
    byte status = binding.getStatus();
    LongGenIncrAccessor    paccessor = null;
    PAccessorGen  paccessorGen = null;
    if (accessor == null) { throw new PExceptionProtocol("Accessor must not be null");}
    if (accessor instanceof LongGenIncrAccessor) paccessor = (LongGenIncrAccessor)accessor;
    else if (accessor instanceof PAccessorGen) paccessorGen = (PAccessorGen)accessor;
    else {
      throw new PExceptionProtocol("Wrong type of accessor: " + accessor);
    }

    // 6: read action
    byte nextState = PStateGraph.nextStatePBinding(status,
        (byte) 6);    	
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);

    PName pname = binding.getPName();
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    // Errors are held in resex so the finally block can close the result set and statement before
    // rethrowing; a close failure is reported only when nothing failed earlier.
    PException resex = null;
    try {
	    pstmt = connection.prepareStatement(readQuery);
      // Binds the encoded PName to the single placeholder of readQuery, whose first selected
      // column is Id.
      adapter.setString(pstmt, 1, pname.encodeString());
      resultSet = pstmt.executeQuery();
      // No row raises PExceptionNoDSI, which the PException catch keeps as it is; any further rows
      // are ignored.
      if (resultSet.next() != true) {
	throw new PExceptionNoDSI("No entry matching with the following identifier: " + pname);
      }
      if (paccessor != null) {
        paccessor.paSetNextId(adapter.getLong(resultSet, 1, -1));
      } else if (paccessorGen != null) {
        paccessorGen.paSetLongField(nextId_NAME,adapter.getLong(resultSet, 1, -1));
      }
    } catch (PException pe) {
      resex = pe;
    } catch (Exception pe) {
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
        if (resex == null) resex = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
      }
      if (resex != null) throw resex;
    }
    ((PBindingCtrl)binding).setStatus(nextState);
  }

  /**
   * READ Protocol: REPEATABLE, with transaction context
   * Supported state transitions: 
   * -> UPTODATE
   */
  public void read(PBinding binding, Object conn, PAccessor accessor, Object txctx) throws PException {
    // Falls back to a direct read when there is no prefetch cache or transaction context, or when
    // the cache holds no tuple for this name.
    PrefetchCache prefetchCache = getPMapper().getPrefetchCache();

    if (prefetchCache == null || txctx == null) {
      read(binding, conn, accessor);
      return;
    }

    PName pname = binding.getPName();

    try {
      Tuple tuple = prefetchCache.getPrefetchTuple(pname, this, txctx);
      if (tuple == null) {
        read(binding, conn, accessor);
        return;
      }
      LongGenIncrAccessor paccessor = null;
      PAccessorGen  paccessorGen = null;
      if (accessor == null) { throw new PExceptionProtocol("Accessor must not be null");}
      if (accessor instanceof LongGenIncrAccessor) 
        paccessor = (LongGenIncrAccessor)accessor;
      else if (accessor instanceof PAccessorGen)
        paccessorGen = (PAccessorGen)accessor;
      else {
        throw new PExceptionProtocol("Wrong type of accessor: " + accessor);
      }

      byte status = binding.getStatus();
      byte nextState = PStateGraph.nextStatePBinding(status, (byte) 6);    	
      if (nextState == 5)
        throw new PExceptionProtocol("Unauthorized READ operation, status=" + status);

      // The tuple is read at index 1 for Id, following the prefetch column order Id then Name.
      if (paccessor != null) 
        paccessor.paSetNextId(tuple.getLong(1));
      else if (paccessorGen != null)
        paccessorGen.paSetLongField(nextId_NAME,tuple.getLong(1));

      ((PBindingCtrl)binding).setStatus(nextState);
    } catch (MedorException me) {
      // Only MedorException is wrapped here; the protocol errors raised above propagate unchanged.
      throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
    }
  }

  /**
   * Test the consistency of the DSI in the RDB.
   * Supported state transitions: 
   * -> EXIST
   */
  public boolean exist(PBinding binding, Object conn)
  throws PException {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)){ 
      logger.log(BasicLevel.DEBUG, "Exist");     
    }
    byte status = binding.getStatus();
    // 5: exist action
    byte nextState = PStateGraph.nextStatePBinding(status,
        (byte) 5);    	
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" + status);
    ((PBindingCtrl)binding).setStatus(nextState);
    // The status has already been advanced before the query, so it stays advanced even when the
    // SQL fails.
    PName pname = binding.getPName();
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PException resex = null;
    boolean exist = false;
    try {
      // Selects only the key; exist is true when at least one row carries this encoded name.
      pstmt = connection.prepareStatement("SELECT jf_LongGen.Name FROM jf_LongGen WHERE jf_LongGen.Name = ?");
      adapter.setString(pstmt, 1, pname.encodeString());
      rs = pstmt.executeQuery();
      exist = rs.next();
    } catch (SQLException se) {
      resex = new PExceptionIO(se,"SQL problem while testing the existence of a DSI.");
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
	if (resex == null) {
	  resex = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
	}
      }
      if (resex != null) {
        throw resex;
      }
    }
    return exist;
  }



  /**
   * Maps each target PClassMapping to its index array; adding the same target again replaces the
   * earlier array, and lookups for unknown targets return null.
   */
  private HashMap associationTable = new HashMap();

  /**
   * @return Returns the associationTable.
   */
  public HashMap getAssociationTable() {
    return associationTable;
  }

  public void addAssociation(PClassMapping targetClass, int[] indexes) {
    associationTable.put(targetClass, indexes);
  }

  public int[] getIndexesTable(PClassMapping targetClass) {
    return (int[])associationTable.get(targetClass);
  }


  /*
   * SQL Statements private methods
   */
  private String updatejf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor, PName pname) throws PException, SQLException, IOException, RdbAdapterException {
    // Returns the SQL text as an error marker and clears it only when exactly one row changed;
    // zero rows for an unknown name leave it non-null.
    Object nullField = null;
    String res = null; PreparedStatement pstmt = null;
    try {
	    if (paccessor != null) {
	      res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
	      pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
        adapter.setLong(pstmt, 1, paccessor.paGetNextId());
        nullField = pname.encodeString();
	      // A null encoded name binds SQL NULL typed as string, which matches no row under Name =
	      // ?, so the update reports failure.
	      if (nullField == null) {
		      adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
        } else {
          adapter.setString(pstmt, 2, (String)nullField);
        }
      }
      else if (paccessorGen!=null){
    	  res = "UPDATE jf_LongGen SET Id = ? WHERE Name = ?";
    	  pstmt = connection.prepareStatement("UPDATE jf_LongGen SET Id = ? WHERE Name = ?");
    	  adapter.setLong(pstmt, 1, paccessorGen.paGetLongField(nextId_NAME));
    	  nullField = pname.encodeString();
    	  if (nullField == null) {
    		  adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
    	  }
    	  else {
    		  adapter.setString(pstmt, 2, (String)nullField);
    	  }
      }
      // write guarantees that one accessor is non-null, so pstmt has been prepared by this point.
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
   * Same contract as the update helper: null after exactly one inserted row, otherwise the INSERT
   * text.
   */
  private String insertjf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor, PName pname) throws PException, SQLException, IOException, RdbAdapterException {
    Object nullField = null;
    String res = null; PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
        nullField = pname.encodeString();
	      if (nullField == null) {
	        adapter.setNull(pstmt, 1, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
        } else {
          adapter.setString(pstmt, 1, (String)nullField);
        }
        // Parameters follow the column list of the INSERT, so 1 is Name and 2 is Id.
        adapter.setLong(pstmt, 2, paccessor.paGetNextId());
      }
      else if (paccessorGen!=null){
    	  res = "INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)";
    	  pstmt = connection.prepareStatement("INSERT INTO jf_LongGen (Name, Id) VALUES (?, ?)");
    	  nullField = pname.encodeString();
    	  if (nullField == null) {
    		  adapter.setNull(pstmt, 1, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
    	  }
    	  else {
    		  adapter.setString(pstmt, 1, (String)nullField);
    	  }
    	  adapter.setLong(pstmt, 2, paccessorGen.paGetLongField(nextId_NAME));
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
   * Deletes by key only, without consulting either accessor; a missing row leaves the DELETE text
   * as the result.
   */
  private String deletejf_LongGenTable(Connection connection, Object conn, PAccessorGen paccessorGen, LongGenIncrAccessor paccessor, PName pname) throws PException, SQLException, RdbAdapterException {
    Object nullField = null;
    String res = null; PreparedStatement pstmt = null;
    try {
      res = "DELETE FROM jf_LongGen WHERE Name = ?";
      pstmt = connection.prepareStatement("DELETE FROM jf_LongGen WHERE Name = ?");
      nullField = pname.encodeString();
      if (nullField == null) {
	      adapter.setNull(pstmt, 1, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(), null));
      } else {
        adapter.setString(pstmt, 1, (String)nullField);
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


  //---------------------------------------------------------
  //	Medor
  //---------------------------------------------------------
  public String readQuery = null;
  /**
   * The three query strings are built by the compute methods; readQuery has one parameter and the
   * two extent queries have none.
   */
  public String prefetchedExtentQuery = null;
  public String extentQuery = null;

  /**
   * Builds the joined table used as the class extent.
   */
  private JoinedTable getJoinedTable() {
    // The join holds only jf_LongGen, so every query reads that one table.
    JoinedTable jt = new JoinedTable("jf_LongGen");
    return jt;
  }

  /**
   * Order matters: prefetch tuples are read by position, with Id first.
   */
  public String[] getPrefetchSelectCols() {
    return new String[] {
	"jf_LongGen." + "Id",
	"jf_LongGen." + "Name",
    };
  }

  /**
   * No additional filter is supplied for prefetching.
   */
  public String getPrefetchWhereClause() {
    return null;
  }

  public Properties getCNId2Column() {
    Properties p = new Properties();
    // The single entry ties the class identifier to the Name key column.
    p.setProperty("", "jf_LongGen.Name");
    return p; 
  }

  public List getPrefetchTables() {
    return Collections.singletonList(getJoinedTable());
  }

  public void computeReadQuery() {
    // Selects Id then Name for one given Name; read takes column 1 as the value.
    readQuery = adapter.
        getQuery("jf_LongGen.Id" + ", jf_LongGen.Name",
    Collections.singletonList(getJoinedTable()),
    // where clause
    "jf_LongGen.Name = ?",
	    false,
	    false);
  }

  public void computeExtentQuery() throws ExpressionException {
    // Built once; later calls keep the existing text.
    if (extentQuery==null)
      extentQuery = adapter.
      getQuery("jf_LongGen.Name",
      Collections.singletonList(getJoinedTable()),
      // where clause
      null,
	      false,
	      false);
  }

  public void computePrefetchedExtentQuery() {
    if (prefetchedExtentQuery!=null) return;
    // Name is selected twice, the second time under alias pk0, which gives columns Id, Name, pk0;
    // hence the iterator starts decoding at column 3.
    prefetchedExtentQuery = adapter.
        getQuery("jf_LongGen.Id" + ", jf_LongGen.Name"
	    + ", jf_LongGen.Name" + adapter.getColumnAliasExpr("pk0")
	    + "",
    Collections.singletonList(getJoinedTable()),
    // where clause
    null,
	    false,
	    false);
  }

  public PName decode(ResultSet resultSet, int startindex, Object extra) throws IOException, SQLException,  PException {
    // Reads the string at startindex, 3 for the prefetched extent and 1 for the plain one, and
    // turns it into a PName with the class coder; a null column reaches the coder as null.
    return classPNC.decodeString(adapter.getString(resultSet, startindex, null));
  }

  /**
   * Used by every SQL helper for typed binding and reading; set during init.
   */
  public RdbAdapter adapter;




  // Logger editing----------------------------------------------------------
  public Logger logger;
  public LoggerFactory loggerFactory;

  /**
   * Logging stays off until a logger is set, since each call site checks for null before logging.
   */
  public void setLogger(Logger logger) {
    this.logger = logger;
  }
  public void setLoggerFactory(LoggerFactory loggerFactory) {
    this.loggerFactory=loggerFactory;
  }
  public Logger getLogger() {
    return logger;
  }

  public LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }

}
