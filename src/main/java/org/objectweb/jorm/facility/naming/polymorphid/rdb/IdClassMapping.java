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
import org.objectweb.jorm.facility.naming.polymorphid.IdClassAccessor;
import org.objectweb.jorm.facility.naming.polymorphid.IdClassBinding;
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
 * This <code>PClassMapping</code> maps the <code>IdClass</code> class
 * onto the <code>jf_ClassId</code> table of a relational database.
 */

public class IdClassMapping
  implements PClassMapping, PClassMappingCtrl,
             Loggable, PClassMappingDecoder, RdbPrefetchablePCM
{
  /** The mapper name. */
  protected final static String MAPPER_NAME  = "rdb";
  protected final static String PROJECT_NAME = "facility";
  
  // This class's field names for prefetching
  protected static final String className_NAME    = "className";
  protected static final String classId_NAME    = "classId";

  /** The super types */
  private final static String[][] SUPER_TYPES = new String[][] {  };

  protected final static String JORM_CLASS_NAME =
    "org.objectweb.jorm.facility.naming.polymorphid.IdClass";

  /** The PBinder to which it is attached. */
  private PBinder binder;
  /** The class PNameCoder. */
  private PNameCoder classPNC;
  private org.objectweb.jorm.metainfo.api.Class moc;
  private PMapper mapper;
  private PClassMapping[] subPCMs = null;


  private int beginIndex = 0;
  private QueryTree queryTree = null; 
  private FieldOperand[] fieldOperands = null;
  private String[] compositeFieldNames = null;

  public void setPNameCoder(PNameCoder pnc) throws PException, UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  public void setPNameCoder(String fn, PNameCoder pnc) throws PException, UnsupportedOperationException{
    throw new UnsupportedOperationException("This class does'nt contain field reference: " 
					    + fn);
  }
  public void setGenClassMapping(PClassMapping pcm) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This class is not a gen class");
  }
  public void setGenClassMapping(String fn, PClassMapping pcm) throws UnsupportedOperationException{
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Set the name of the project to which the class mapping belongs
   */
  public void setProjectName(String projectname) {
  }

  // Logging capabilities
  /**
   * The Logger used by this class mapping.
   */
  public Logger logger = null;
  /**
   * The Logger factory used by this class mapping.
   */
  public LoggerFactory loggerFactory = null;


  /**
   * Initialize this class mapping with the metaobject, if needed. <br>
   * Extract all needed informations from the metaobject and the configuration.
   * @param m the Mapper containing this class mapping
   * @param metaclass a meta object
   */
  public void init(PMappingCallback m, MetaObject metaclass) throws PException {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }

    mapper = m;
    moc = (org.objectweb.jorm.metainfo.api.Class) metaclass;
    PType ptype = mapper.getPTypeSpace().createPType(JORM_CLASS_NAME, SUPER_TYPES);
    setPType(ptype);

    try {
      adapter = ((PMapperRdb) mapper).getRdbAdapter();
      if (adapter == null) {
        throw new PException("No rdb adapter found on the mapper: " + mapper);
      }
      init(mapper.getPMappingStructuresManager());
    } catch (Exception e) {
      if (e instanceof RdbAdapterException) {
        throw new PException(e, "Column type computing error: ");
      }
      else {
        throw (e instanceof PException) ? (PException) e : new PException(e);
      }
    }

    computeReadQuery();
    try {
      computeExtentQuery();
    } catch (ExpressionException e) {
      throw new PException(e);
    }
    computePrefetchedExtentQuery();

  }

  /**
   * Configure Jorm specific structures such as persistent fields.
   * This method is to be implemented by CM writers.
   * @param m the mapper defining mapping structures.
   * @throws PException when errors while configuration steps.
   */
  public void init(PMappingStructuresManager m) throws PException {
    m.declareClass(JORM_CLASS_NAME);
    try {
      RdbPMappingStructuresManager msm = (RdbPMappingStructuresManager) m;

      if (mapper == null) {
        mapper = msm.getPMapper();
      }
      if (adapter == null) {
        adapter = ((PMapperRdb) mapper).getRdbAdapter();
        if (adapter == null) {
          throw new PException("No rdb adapter found on the mapper: " + mapper);
        }
      }

      msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CID",
                         adapter.getSqlType(PTypeSpace.LONG.getTypeCode(),
                                            true, 254, -1),
                         false, true, true);
      msm.addTableColumn(JORM_CLASS_NAME, "jf_ClassId", "CN",
                         adapter.getSqlType(PTypeSpace.STRING.getTypeCode(),
                                            false, 254, -1),
                         false, false, true);
    } catch (Exception e) {
      throw new PException("Error while registering mapping structures: " +
                           e.getMessage());
    }
    classDefined(m);
  }

  protected void classDefined() throws PException {
    classDefined(mapper.getPMappingStructuresManager());
  }

  public void classDefined(PMappingStructuresManager m) throws PException {
    if (m !=null) {
      m.classDefined(JORM_CLASS_NAME);
    } else {
      throw new PException("PMappingStructureManager is null: " + JORM_CLASS_NAME + " cannot be registered in a cluster.");
    }
  }

  /**
   * Return the mapper to which this class mapping is attached.
   * @return the mapper to which this class mapping is attached.
   */
  public PMapper getPMapper() {
    return mapper;
  }

  /**
   * Return the PBinder to which this class mapping is attached.
   * @return the PBinder to which this class mapping is attached.
   */
  public PBinder getPBinder() {
    return binder;
  }

  /**
   * This method returns the <code>PNameCoder</code> of this <code>PClassMapping</code>.
   * @return the class name <code>PNameCoder</code>.
   */
  public PNameCoder getClassPNameCoder() {
    return classPNC;
  }

  /**
   * Not supported: this class mapping is not a generic class mapping.
   * @throws UnsupportedOperationException always.
   */
  public PNameCoder getPNameCoder() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  /**
   * Not supported: this class contains no field reference.
   * @param fn the name of the field
   * @throws UnsupportedOperationException always.
   */
  public PNameCoder getPNameCoder(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does'nt contain field reference " + fn);
  }

  /**
   * Return the name of the class mapped by this class mapping.
   * @return the name of the class represented by this class mapping.
   */
  public String getClassName() {
    return JORM_CLASS_NAME;
  }

  /**
   * Not supported: this class mapping is not a generic class mapping.
   * @throws UnsupportedOperationException always.
   */
  public PClassMapping getGenClassMapping() throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class is not a gen class");
  }

  /**
   * Not supported: this class contains no reference to a generic class.
   * @param fn the name of the field
   * @throws UnsupportedOperationException always.
   */
  public PClassMapping getGenClassMapping(String fn) throws UnsupportedOperationException {
    throw new UnsupportedOperationException("This class does not contain references to generic class");
  }

  /**
   * Does this PClassMapping offer an implementation of a i mapper?
   * @param mapperName The name of the mapper
   * @return <code>true</code> if the PClassMapping supports the mapperName,
   * <code>false</code> otherwise.
   */
  public boolean isConform(String mapperName) {
    return mapperName.startsWith(MAPPER_NAME);
  }

  /**
   * Return the name of the project to which this class mapping belongs to.
   * @return The name of the project to which this class mapping belongs to.
   */
  public String getProjectName() {
    return PROJECT_NAME;
  }

  /**
   * Return the meta class for this class mapping.
   * @return the meta class for this class mapping.
   */
  public MetaObject getMetaInfo() {
    return moc;
  }

  public String[][] getSuperClassNames() {
    return SUPER_TYPES;
  }

//    Used by Binders.

  /**
   * Set the <code>PBinder</code> of this <code>PClassMapping</code>.
   */
  public void setPBinder(PBinder b) {
    binder = b;
  }

  /**
   * Set the class <code>PNameCoder</code> of this <code>PClassMapping</code>.
   * @param pnc the <code>PNameCoder</code> to use for the class.
   */
  public void setClassPNameCoder(PNameCoder pnc) throws PException {
    classPNC = pnc;
  }

//    Used by Mappers

  /**
   * Return a <code>PBinding</code> on the implementation of the class
   * for this mapper, subject to mapping and not yet associated with
   * any <em>PName</em>.
   * @return A <code>PBinding</code> on a persistence-capable instance
   */
  public PBinding createPBinding() throws PException {
    if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "");
    }

    PBinding binding = new IdClassBinding();
    binding.init(this);
    return binding;
  }

  /**
   * Return an iterator over the <em>PName</em>s of persistence
   * capable instances of the managed class.
   * @return a <code>java.util.Iterator</code> on the <em>PName</em>s
   *   of persistence capable instances of class
   */
  public Iterator getPNameIterator(Object conn) throws PException {
    return getPNameIterator(conn, false, false, null);
  }

  public PNameIterator getPNameIterator(Object conn, boolean withSubType,
                                        boolean prefetching, Object txctx) throws PException {
    PNameIterator it = null;
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    try {

      String mapperName = mapper.getMapperName();
      if (mapperName.indexOf(".") != -1) {
        mapperName = mapperName.substring(0, mapperName.indexOf("."));
      }
      RdbMapping rdbm = (RdbMapping) 
        mapper.getMetaInfoManager().getClass(getClassName()).getClassProject(getProjectName()).getMapping(mapperName);
      RdbClassMapping rdbcm = (RdbClassMapping) rdbm.getClassMapping();

      String queryToExecute = "";
      int beginIndex = 0;
      if (withSubType) {
        String pk = "jf_ClassId.CID";
        queryToExecute = rdbcm.getRdbInheritanceQuery().getExtentQuery(mapper, prefetching, true, pk, this);
        beginIndex = rdbcm.getRdbInheritanceQuery().getExtentFieldsNames(prefetching, true).size() + 1;
      } else {
        queryToExecute = prefetching ? prefetchedExtentQuery
          : extentQuery;
        beginIndex = prefetching ? 3 : 1;
      }
      PreparedStatement ps = connection.prepareStatement(queryToExecute);
      ResultSet rs;
      try {
        rs = ps.executeQuery();
      } catch (SQLException e) {
        ps.close();
        throw e;
      }
      it = new IdClassResultIterator(txctx, ps, rs, binder,
                                       prefetching, withSubType, logger,
                                       beginIndex, this);
      return it;
    } catch (java.sql.SQLException e) {
      throw new PExceptionIO(e, "SQL problem while computing the PName Iterator: class <" +
                  "IdClass" + ">.");
    } catch (MedorException e) {
      throw new PExceptionIO(e, "Medor problem while initializing the PName Iterator: class <" +
                  "IdClass" + ">.");
    }
  }

  /**
   * Return the sub PClassMappings of this PClassMapping. A sub PClassMapping
   * is a PClassMapping corresponding to a sub class.
   * @return An array of sub PClassMappings or null if the managed class has no subclasses.
   */
  public PClassMapping[] getSubPCMs() throws PException {
    PType ptype = getPType();
    if (ptype == null) {
      throw new PException("No PType defined for the PClassMapping of the class" +
                  JORM_CLASS_NAME);
    }
    PType[] subTypes = ptype.getSubTypes();
    if ((subTypes == null) || (subTypes.length == 0)) {
      return null;
    } else {
      if ((subPCMs == null) || (subPCMs.length != subTypes.length))  {
        PMapper mapper = getPMapper();
        subPCMs = new PClassMapping[subTypes.length];
        for (int i = 0; i < subTypes.length; i++) {
          subPCMs[i] = mapper.lookup(subTypes[i].getJormName());
        }
      }
      return subPCMs;
    }
  }


//    Used by Bindings

  /**
   * Returns the given <em>PName</em> unchanged.
   * @param conn the connection (unused).
   * @param pname the <em>PName</em> to resolve.
   * @return the given <em>PName</em>.
   */
  public synchronized PName resolve(Object conn, PName pname)
    throws PException {
    return pname;
  }

  /**
   * Checks if the tuple corresponds to this class id or not.
   * @param obj a tuple to check.
   * @return <code>true</code> if the tuple contains this class id, <code>false</code> otherwise.
   * @throws PException if any problem occurs while verifying the match.
   */
  public boolean match(Object obj, boolean intermediaryTuple) throws PException {
    return false;
  }

  /**
   * Returns the <em>PName</em> associated to the tuple.
   * @param tc the tuple on which the pname is looked for.
   * @param pname a <code>PName</code> to update with new informations issued from the tuple.
   * @return the <em>PName</em> associated to the tuple or the parameter pname if updated with new informations.
   * @throws PException if any problem occurs while looking for the pname.
   */
  public PName getDecodedPName(TupleCollection tc, PName pname, boolean intermediaryTuple) throws PException {
    PBinder binder = null;
    if (match(tc,intermediaryTuple)) {
      // the current tuple's for this class mapping
      binder = getPBinder();
    } else {
      boolean match = false;
      for (int i=0; i<subPCMs.length && !match; i++) {
        match = subPCMs[i].match(tc, intermediaryTuple);
        binder = subPCMs[i].getPBinder();
      }
      if (!match) {
        throw new PException("Problem with Medor while resolving pname on the PCM " +
                JORM_CLASS_NAME + ". No class found for the pname " + pname.toString() + ".");
      } 
    }
    // return the appropriate pname
    return binder.decodeLong(pname.encodeLong());
  }

  public void configureRefFields(PClassMapping.ReferenceConfigurator rc)
    throws PException, UnsupportedOperationException {
  }

//    Used by PCMs, for managed classes.


  /**
   * Give the PType.
   */
  public PType getPType() {
    return binder.getPType();
  }

  /**
   * Set the PType.
   */
  public void setPType(PType pt) {
    binder.setPType(pt);
  }

  /**
   * This method writes the object accessed through 'paccessor'
   * on the DSI indicated by the PName of the PBInding 'pb'.
   * @param pb [in] The PBinding which contains the Pname of the
   *   DSI to write.
   * @param pa [in] The PAccessor from which the DSI is being written.
   */
  public void write(PBinding pb, Object conn, PAccessor pa)
    throws PException {
    IdClassAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null)
      throw new PExceptionProtocol("Accessor must not be null");
    
    if (pa instanceof IdClassAccessor)
      paccessor = (IdClassAccessor) pa;
    else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen) pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }

    byte status = pb.getStatus();

    // 7: write access; 5: error state
    byte nextState = PStateGraph.nextStatePBinding(status,
      (byte) 7);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized WRITE operation, status=" +
                                   status);

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

    try {
      if (status == 2) {
        if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Remove");
        }
        String sqlquery = deletejf_ClassIdTable(connection, conn, paccessorGen, paccessor, pb.getPName());
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [" +
            "IdClass" + "]: problematic SQL query -> {" + sqlquery + "}");
        }
      } else if (status == 3) {
        if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Insert");
        }
        String sqlquery = insertjf_ClassIdTable(connection, conn, paccessorGen, paccessor, pb.getPName());
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [" +
            "IdClass" + "]: problematic SQL query -> {" + sqlquery + "}");
        }
      } else if (status == 1) {
        if ((logger != null) && logger.isLoggable(BasicLevel.DEBUG)) {
          logger.log(BasicLevel.DEBUG, "Update");
        }
        String sqlquery = updatejf_ClassIdTable(connection, conn, paccessorGen, paccessor, pb.getPName());
        if (sqlquery != null) {
          throw new PExceptionIO("Risk to loose modifications to class [" +
            "IdClass" + "]: problematic SQL query -> {" + sqlquery + "}");
        }
      }

    } catch(java.sql.SQLException se) {
      throw new PExceptionIO(se, "SQL problem while writing the DSI.");
    } catch (IOException ioe) {
      throw new PExceptionIO(ioe, "Stream IO problem while writing the DSI.");
    } catch (RdbAdapterException rae) {
      throw new PExceptionIO(rae, "SQL problem while writing the DSI.");
    }
    ((PBindingCtrl) pb).setStatus(nextState);
  }

  /**
   * This method reads the DSI indicated by the PName of the PBInding
   * 'pb' into the object accessed trough 'paccessor'.
   * @param pb [in] The PBinding which contains  the Pname of the
   *   DSI to read.
   * @param pa [in] The PAccessor to which the data are sent.
   */
  public void read(PBinding pb, Object conn, PAccessor pa)
    throws PException {
    if ((logger != null) &&
                   logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Read");
    }

    byte status = pb.getStatus();
    
    IdClassAccessor paccessor = null;
    PAccessorGen paccessorGen = null;
    if (pa == null)
      throw new PExceptionProtocol("Accessor must not be null");

    if (pa instanceof IdClassAccessor)
      paccessor = (IdClassAccessor) pa;
    else if (pa instanceof PAccessorGen) {
      paccessorGen = (PAccessorGen) pa;
    } else {
      throw new PExceptionProtocol("Wrong type of accessor: " + pa);
    }

    // 6: read access; 5: error state
    byte nextState = PStateGraph.nextStatePBinding(status,
      (byte) 6);

    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized READ operation, status=" +
                                   status);

    PName pname = pb.getPName();

    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);
    PreparedStatement pstmt = null;
    ResultSet resultSet = null;
    PException resex = null;
    try {
      pstmt = connection.prepareStatement(readQuery);

      adapter.setLong(pstmt, 1, pname.encodeLong());
      resultSet = pstmt.executeQuery();
      
      if (! resultSet.next())
        throw new PExceptionNoDSI("No entry matching with the following identifier: " +
          pname);

        if (paccessor != null) {
          paccessor.paSetClassName(adapter.getString(resultSet, 2, null));
        } else if (paccessorGen != null) {
          paccessorGen.paSetStringField(className_NAME, adapter.getString(resultSet, 2, null));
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
        if (resex == null) {
          resex = new PExceptionIO(se, "Problem while closing ResultSet or Statment");
        }
      }
      if (resex != null) {
        throw resex;
      }
    }

    ((PBindingCtrl) pb).setStatus(nextState);
  }

  /**
   * This method reads, if possible, the DSI indicated by the PName of the 
   * PBinding <code>pb</code> into the object accessed through 
   * <code>paccessor</code>. If not possible the older read method is called.
   * @param pb [in] The PBinding which contains  the Pname of the
   *   DSI to read.
   * @param pa [in] The PAccessor to which the data are sent.
   */
  public void read(PBinding pb, Object conn, PAccessor pa, Object txctx) 
    throws PException {
    PrefetchCache pc = getPMapper().getPrefetchCache();
    if ((pc != null) && (txctx != null)) {
      PName pname = pb.getPName();
      try {
        Tuple tuple = pc.getPrefetchTuple(pname, this, txctx);
        // No tuple found for the given pname. Read the dsi.
        if (tuple == null) {
          read(pb, conn, pa);
          return;
        }
        IdClassAccessor paccessor = null;
        PAccessorGen paccessorGen = null;
        if (pa == null)
          throw new PExceptionProtocol("Accessor must not be null");
      
        if (pa instanceof IdClassAccessor)
          paccessor = (IdClassAccessor) pa;
        else if (pa instanceof PAccessorGen) {
          paccessorGen = (PAccessorGen) pa;
        } else {
          throw new PExceptionProtocol("Wrong type of accessor: " + pa);
        }

        byte status = pb.getStatus();
      
        byte nextState = PStateGraph.nextStatePBinding(status,
          (byte) 6);
        if (nextState == 5)
          throw new PExceptionProtocol("Unauthorized READ operation, status=" +
                                       status);
      
        // read tuple from cache
        if (paccessor != null) {
          paccessor.paSetClassName(tuple.getString(2));
        } else if (paccessorGen != null) {
          paccessorGen.paSetStringField(className_NAME, tuple.getString(2));
        }
      
        ((PBindingCtrl) pb).setStatus(nextState);
      } catch (MedorException me) {
        throw new PExceptionProtocol(me, "Problem while trying to prefetch data from Medor");
      }
    } else {
      read(pb, conn, pa);
    }
  }

  /**
   * Test if a DSI exist.
   * @param pb [in] the PBinding containing the PName of the DSI to test.
   * @return `true' if the DSI exist, `false' otherwise.
   */
  public boolean exist(PBinding pb, Object conn) throws PException {
    if ((logger != null) &&
        logger.isLoggable(BasicLevel.DEBUG)) {
      logger.log(BasicLevel.DEBUG, "Exist");
    }

    byte status = pb.getStatus();

    // 5: exist access; 5: error state
    byte nextState = PStateGraph.nextStatePBinding(status,
      (byte) 5);
    if (nextState == 5)
      throw new PExceptionProtocol("Unauthorized EXIST operation, status=" +
                                   status);

    ((PBindingCtrl) pb).setStatus(nextState);

    PName pname = pb.getPName();
    Connection connection = RdbConnectionWrapper.narrow2SQL(conn);

    PreparedStatement pstmt = null;
    ResultSet rs = null;
    PException resex = null;
    boolean exist = false;
    try {

      pstmt = connection.prepareStatement("SELECT jf_ClassId.CID FROM jf_ClassId WHERE jf_ClassId.CID = ?");
      adapter.setLong(pstmt, 1, pname.encodeLong());
      rs = pstmt.executeQuery();
      exist = rs.next();
    } catch (java.sql.SQLException se) {
      resex = new PExceptionIO(se, "SQL problem while testing the existence of a DSI.");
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

  private HashMap associationTable = new HashMap(); // ((targetClass (n:1 end of a bidirectional relation) * keyFieldsTot * fKeyFieldsTot) * ...)*
                                                    // (keyFields' target class, potential composite fields' target class)
  public RdbAdapter adapter;

  public HashMap getAssociationTable() {
    return associationTable;
  }

  public void addAssociation(PClassMapping targetClass, int[] indexes) {
    associationTable.put(targetClass, indexes);
  }

  public int[] getIndexesTable(PClassMapping targetClass) {
    return (int[]) associationTable.get(targetClass);
  }

  private String updatejf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen,
                                IdClassAccessor paccessor, PName pname) 
    throws PException, java.sql.SQLException, java.io.IOException, RdbAdapterException {
    Object nullField = null;
    String res = null;

    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
        pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
        nullField = paccessor.paGetClassName();
        if (nullField == null) {
          adapter.setNull(pstmt, 1, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(),null));
        } else {
          adapter.setString(pstmt, 1, (String) nullField);
        }
        adapter.setLong(pstmt, 2, pname.encodeLong());
      } else if (paccessorGen != null) {
        res = "UPDATE jf_ClassId SET CN = ? WHERE CID = ?";
        pstmt = connection.prepareStatement("UPDATE jf_ClassId SET CN = ? WHERE CID = ?");
        nullField = paccessorGen.paGetStringField(className_NAME);
        if (nullField == null) {
          adapter.setNull(pstmt, 1, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(),null));
        } else {
          adapter.setString(pstmt, 1, (String) nullField);
        }
        adapter.setLong(pstmt, 2, pname.encodeLong());
      }
      if (pstmt.executeUpdate() == 1)
        res = null;
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }

    return res;
  }

  private String insertjf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, 
                                IdClassAccessor paccessor, PName pname) 
    throws PException, java.sql.SQLException, java.io.IOException, RdbAdapterException {
    Object nullField = null;
    String res = null;

    PreparedStatement pstmt = null;
    try {
      if (paccessor != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
        adapter.setLong(pstmt, 1, pname.encodeLong());
        nullField = paccessor.paGetClassName();
        if (nullField == null) {
          adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(),null));
        } else {
          adapter.setString(pstmt, 2, (String) nullField);
        }
      } else if (paccessorGen != null) {
        res = "INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)";
        pstmt = connection.prepareStatement("INSERT INTO jf_ClassId (CID, CN) VALUES (?, ?)");
        adapter.setLong(pstmt, 1, pname.encodeLong());
        nullField = paccessorGen.paGetStringField(className_NAME);
        if (nullField == null) {
          adapter.setNull(pstmt, 2, adapter.getSqlTypeCode(PTypeSpace.STRING.getTypeCode(),null));
        } else {
          adapter.setString(pstmt, 2, (String) nullField);
        }
      }
      if (pstmt.executeUpdate() == 1)
        res = null;
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }

    return res;
  }

  private String deletejf_ClassIdTable(Connection connection, Object conn, PAccessorGen paccessorGen, 
                                IdClassAccessor paccessor, PName pname) 
    throws PException, java.sql.SQLException, RdbAdapterException {
    Object nullField = null;
    String res = null;

    PreparedStatement pstmt = null;
    try {
      res = "DELETE FROM jf_ClassId WHERE CID = ?";
      pstmt = connection.prepareStatement("DELETE FROM jf_ClassId WHERE CID = ?");
      adapter.setLong(pstmt, 1, pname.encodeLong());
      if (pstmt.executeUpdate() == 1)
        res = null;
    } finally {
      if (pstmt != null) {
        pstmt.close();
        pstmt = null;
      }
    }

    return res;
  }

  /** The sql query used to read the DSI. */
  public String readQuery = null;
  public String prefetchedExtentQuery = null;
  /** The sql query used to get all the DSI of the table. */
  public String extentQuery = null;

  private JoinedTable getJoinedTable() {
    JoinedTable jt = new JoinedTable("jf_ClassId");

    
    return jt;
  }

  public String[] getPrefetchSelectCols() {
    return new String[] { "jf_ClassId.CID",
"jf_ClassId.CN" };
  }
  public String getPrefetchWhereClause() {
    return null;
  }
  public Properties getCNId2Column () {
    Properties p = new Properties();
    p.setProperty("", "jf_ClassId.CID");

    return p;
  }
  public List getPrefetchTables() {
    return Collections.singletonList(getJoinedTable());
  }

  public void computeReadQuery() {
    readQuery = adapter.getQuery("jf_ClassId.CID, jf_ClassId.CN",
                          Collections.singletonList(getJoinedTable()),
                          "jf_ClassId.CID = ?",
                          false, false);
  }

  public void computeExtentQuery() throws ExpressionException {
    if (extentQuery == null) {
      extentQuery = adapter.getQuery("jf_ClassId.CID", Collections.singletonList(getJoinedTable()), null, false, false);
    }
  }

  public void computePrefetchedExtentQuery() {
    if (prefetchedExtentQuery == null) {
      prefetchedExtentQuery = adapter.getQuery("jf_ClassId.CID" + 
                ", " + "jf_ClassId.CN" + 
                ", " + "jf_ClassId.CID" + adapter.getColumnAliasExpr("pk0") +
                "" + "",
                                Collections.singletonList(getJoinedTable()),
                                null,
                                false, false);
    }
  }

  /**
   * This method decodes the PName from the ResultSet.
   * @param rs the ResultSet to decode.
   * @param startindex the column from which the PName can be decoded in the ResultSet.
   * @param png type of generator used to decode the PName, should be PNameGen (cf explanations there)
   * @return the PName decode from the ResultSet.
   */
  public PName decode(ResultSet rs, int startindex, Object png)
   throws IOException, SQLException, PException {
    return classPNC.decodeLong(adapter.getLong(rs, startindex, -1L));
  }


  public void setLogger(Logger l) {
    this.logger = l;
  }
  public void setLoggerFactory(LoggerFactory lf) {
    this.loggerFactory = lf;
  }
  public Logger getLogger() {
    return logger;
  }
  public LoggerFactory getLoggerFactory() {
    return loggerFactory;
  }

}
