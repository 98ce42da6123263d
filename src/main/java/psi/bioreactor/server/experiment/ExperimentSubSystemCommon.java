/*
 * Serves one stored experiment on the server. It answers client packets by operation name, reads
 * and writes the experiment's info, events and protocol links through the database layer, and
 * sends event lists, graph data and export files back to the asking connection. Slow work (event
 * and graph sending, exports) runs on two static pools of four low-priority daemon threads,
 * created on first use and dropped by shutdownPools. Event changes are stored first and broadcast
 * to all connections only when the store succeeds; failures go back to the caller as packets whose
 * operation starts with "#". The server-side CSV export uses fillMultiExportRecords to merge
 * time-ordered (acc_id, time, value) rows into one row per whole second.
 */
package psi.bioreactor.server.experiment;

import java.awt.Color;
import java.io.FileWriter;
import java.io.IOException;
import java.io.Writer;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ThreadFactory;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.rowset.CachedRowSet;
import javax.sql.rowset.RowSetProvider;
import javax.xml.bind.JAXBException;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;


import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.experiment.ExpExporterConfig;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.experiment.JaxbExperimentImporter;
import psi.bioreactor.core.experiment.RecordedMultiData;
import psi.bioreactor.core.experiment.RecordedSimpleData;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.experiment.ExportFileFormat;
import psi.bioreactor.core.scripting.experiment.IExperiment;
import psi.bioreactor.core.utils.JAXBMarshaller;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * Subsystem keyed by the experiment id, with all experiment state held in the experiment field;
 * isRecording and the handle methods are the points subclasses can override.
 */
public class ExperimentSubSystemCommon extends SubSystem implements IExperiment{

	private static final Logger logger = Logger.getLogger(ExperimentSubSystemCommon.class.getName());

	/**
	 * Capacity of the buffer each graph sender fills before sending an add-range packet.
	 */
	private static final int RECORDS_PER_PACKET = 200;

	/**
	 * Shared by every instance and null until the first export request or after shutdownPools, so
	 * it is read and set only inside the synchronized exportPool.
	 */
	private static ExecutorService exportThreadPool;

	/**
	 * Like the export pool, but used by the event and graph senders and reached only through the
	 * synchronized senderPool.
	 */
	private static ExecutorService senderThreadPool;

	public final Experiment experiment;

	/**
	 * Created on the first get-export packet and kept afterwards, so later exports and cancels on
	 * this subsystem reach the same exporter.
	 */
	private ExperimentExporter exporter;

	protected DatabaseSupport db;

	/**
	 * Registers a master handler that forwards every incoming packet to handlePacket; the
	 * protected constructor below registers none.
	 */
	public ExperimentSubSystemCommon(int id, PacketHandler parentHandler) {
		super(Integer.toString(id), parentHandler);
		experiment = new Experiment(id);
		db = Server.getInstance().getDb();
	    MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
		    @Override
		    public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
		      ExperimentSubSystemCommon.this.handlePacket(connId, op, o, isError);
		    }
	    };
	    this.setMasterHandler(handler);
	  }

	  /**
	   * Builds the experiment without an id and sets no master handler, unlike the public
	   * constructor.
	   */
	  protected ExperimentSubSystemCommon(String component, PacketHandler parentHandler) {
		super(component, parentHandler);
		this.experiment = new Experiment();
		this.db = Server.getInstance().getDb();
	  }

	  //--------  IExperiment section  --------//

	  @Override
	  public String getName() {
		return experiment.getName();
	  }

	  @Override
	  public int getDurationSec() {
		return experiment.getDurationSec();
	  }

	  @Override
	  public long getStart() {
		return experiment.getStartMs();
	  }

	  @Override
	  public Integer getStartedById() {
	    return experiment.getStartedById();
	  }

	  //--------  Internals  --------//

	  /**
	   * Rows of (acc_id, time, value) of the accessories named in accKeys, quoted and comma
	   * separated ("a","b"), or of all of them when it is empty; null on a database error.
	   */
	  @Override
	  public ResultSet queryData(String accKeys, int timeFrom, int timeTo) {
	    // keys stays null for a null or blank argument, which queryExportRecords passes on as no
	    // filter; for example ' "a", "b" ' becomes [a, b].
	    List<String> keys = null;
	    if (accKeys != null && !accKeys.trim().isEmpty()) {
	      keys = new ArrayList<>();
	      for (String key : accKeys.split(",")) {
	        keys.add(key.trim().replace("\"", ""));
	      }
	    }
	    // The connection and the result set close when this block ends, so the cached copy is the
	    // only thing handed back.
	    try (Connection conn = db.createConnection(); ResultSet set = queryExportRecords(conn, keys, timeFrom, timeTo)) {
	      // a copy that outlives the connection
	      CachedRowSet rows = RowSetProvider.newFactory().createCachedRowSet();
	      rows.populate(set);
	      return rows;
	    } catch (SQLException e) {
	      // A failed query logs and returns null, so callers must check the result before reading
	      // rows.
	      db.handleSQLException(e);
	      logger.severe("Error querying data of experiment #" + getId() + ": " + e);
	      return null;
	    }
	  }

	  /**
	   * Dispatches on the operation name; an unknown name is ignored without a reply. get-events
	   * reads items 0 and 1 as a second range, get-graph reads item 0 as a map of accessory key to
	   * hole list and item 1 as the pixel width.
	   */
	  protected void handlePacket(Object connId, String op, ParBase o, boolean isError) {
	    switch (op) {
	      case "set-editable":
	        updateEditable(connId, o);
	        logger.info("Experiment info updated on " + this.path() + " expId:" + this.getId() + " by " + Server.getPersonName(connId));
        break;
	      case "add-event":
	        handleAddEvent(connId, o);
	        logger.info("Added event on " + this.path() + " expId:" + this.getId() + " by " + Server.getPersonName(connId));
	        break;
	      case "modify-event":
	        handleModifyEvent(connId, o);
	        logger.info("Modified event on " + this.path() + " expId:" + this.getId() + " by " + Server.getPersonName(connId));
	        break;
	      case "delete-event":
	        handleDeleteEvent(connId, o);
	        logger.info("Deleted event on " + this.path() + " expId:" + this.getId() + " by " + Server.getPersonName(connId));
	        break;
	      case "get-events": {
	        int fromSec = o.getItem(0).getInt();
	        int toSec = o.getItem(1).getInt();
	        this.startEventSender(connId, fromSec, toSec);
	        break;
	      }
	      case "get-graph": {
	        ParBase accHolesMapObj = o.getItem(0);
	        int pixelsWidth = o.getItem(1).getInt();
	        this.startGraphSender(connId, accHolesMapObj, pixelsWidth);
	        break;
	      }
	      case "get-export":
	        handleExportPacket(connId, o, isError);
	        break;
	      case "cancel-export":
	        handleCancelExportPacket(connId, o, isError);
	        break;
	      case "list-protocols":
	        handleListProtocolsPacket(connId, o);
	        break;
	      case "load-protocol":
	        handleLoadProtocolPacket(connId, o);
	        break;
	    }
	  }

	  /**
	   * Looks up the single protocol with the given id; a database error and an empty result both
	   * produce the same "#load-protocol" reply.
	   */
	  protected void handleLoadProtocolPacket(Object connId, ParBase o) {
	    int protoId = o.getInt();
	    Protocol proto = null;
	    boolean error = false;
	    try {
	      SqlBuilder bld = this.getServer().getDb().createSqlBuilder();
	      String sql = bld.eq(bld.col("proto_table", "proto_id"), protoId).toString();
	      List<Protocol> list = this.getServer().savedProtocols().loadProtocols(sql, null, true);
	      proto = list.isEmpty() ? null : list.get(0);
	    } catch (SQLException ex) {
	      logger.severe("Error loading protocol #" + protoId + ": " + ex);
	      error = true;
	    }
	    if (error || proto == null) {
	      this.sendPacket(connId, "#load-protocol", "load error");
	    } else {
	      this.sendPacket(connId, "load-protocol", proto);
	    }
	  }

	  /**
	   * Sends a start packet, then the short form of each protocol linked to this experiment in
	   * bundles, and always a done packet from the finally block, even after an error reply.
	   */
	  protected void handleListProtocolsPacket(Object connId, ParBase o) {
	    this.sendPacket(connId, "list-protocols-start");
	    SqlBuilder bld = this.getServer().getDb().createSqlBuilder();
	    String sql = bld.eq(bld.col("exp_proto_table", "exp_id"), this.getId()).toString();
	    try {
	      List<Protocol> list = this.getServer().savedProtocols().loadProtocols(sql, "INNER", false);
	      int size = list.size();
	      int bundleSize = 100;
	      int i = 0;
	      // The array is reused for each bundle; with 250 protocols it has 100 slots and yields
	      // packets of 100, 100 and 50, and with none only start and done go out.
	      ParBase[] arr = new ParBase[Math.min(100, size)];
	      for (Protocol proto : list) {
	        arr[i++] = proto.serializeShort();
	        if (i >= 100) {
	          this.sendPacket(connId, "list-protocols", new ParSequence(arr, 0, i));
	          i = 0;
	        }
	      }
	      if (i > 0) {
	        this.sendPacket(connId, "list-protocols", new ParSequence(arr, 0, i));
	      }
	    } catch (SQLException e) {
	      logger.severe("Error loading protocols: " + e);
	      this.sendPacket(connId, "#list-protocols", e.getMessage());
	    } finally {
	    	this.sendPacket(connId, "list-protocols-done");
	    }
	  }

	  /**
	   * Without an exporter no export was started on this subsystem, so the cancel is dropped.
	   */
	  protected void handleCancelExportPacket(Object connId, ParBase o, boolean isError) {
	    String file = o.getString();
	    if (this.exporter != null) {
	      this.exporter.stop(connId, file);
	    }
	  }

	  /**
	   * An error packet carries only a file name and stops that export; otherwise the config is
	   * read from the packet, the three multi-column formats go to the multi exporter and every
	   * other format to the simple one.
	   */
	  protected void handleExportPacket(Object connId, ParBase o, boolean isError) {
	    if (this.exporter == null) {
	        ExecutorService pool = exportPool();
	    	this.exporter = new ExperimentExporter(this, pool);
	    }
	    if (isError) {
	      String file = o.getString();
	      this.exporter.stop(connId, file);
	    } else {
	      ExpExporterConfig cfg = new ExpExporterConfig(false);
	      cfg.deserialize(o);
	      logger.info("Export started: " + cfg.file);
	      switch (cfg.exportFormat) {
	        case CSV_MULTI_COLUMN:
	        case XML_MULTI_COLUMN:
	        case EXCEL:
	          this.exporter.startMultiExporter(connId, cfg);
	          break;
	        default:
	          this.exporter.startSimpleExporter(connId, cfg);
	          break;
	      }
	    }
	  }

	  /**
	   * Returns the given pool when it exists, else a fixed pool of threadCount daemon threads all
	   * named threadName; a priority outside MIN..MAX leaves the default. Daemon threads do not
	   * keep the JVM running once other threads end.
	   */
	  private static ExecutorService xxxPool(ExecutorService pool, final String threadName, final int prio, final int threadCount) {
	    ExecutorService retPool = pool;
	    if (pool == null) {
	      ThreadFactory factory = new ThreadFactory() {
	        @Override
	        public Thread newThread(Runnable run) {
	          Thread t = new Thread(run, threadName);
	          if (prio >= Thread.MIN_PRIORITY && prio <= Thread.MAX_PRIORITY) {
	            t.setPriority(prio);
	          }
	          t.setDaemon(true);
	          return t;
	        }
	      };
	      retPool = Executors.newFixedThreadPool(threadCount, factory);
	    }
	    return retPool;
	  }

	  /**
	   * Synchronized on the class so two first callers cannot both build a pool; the same pool is
	   * reused until shutdownPools clears it.
	   */
	  private static synchronized ExecutorService exportPool() {
	    exportThreadPool = xxxPool(exportThreadPool, "data-export", Thread.MIN_PRIORITY, 4);
	    return exportThreadPool;
	  }

	  private static synchronized ExecutorService senderPool() {
	    senderThreadPool = xxxPool(senderThreadPool, "data-sender", Thread.MIN_PRIORITY, 4);
	    return senderThreadPool;
	  }

	  /**
	   * shutdownNow interrupts running tasks and discards queued ones; the fields are cleared so
	   * the next request builds fresh pools.
	   */
	  public static synchronized void shutdownPools() {
	    if (senderThreadPool != null) {
	      senderThreadPool.shutdownNow();
	      senderThreadPool = null;
	    }
	    if (exportThreadPool != null) {
	        exportThreadPool.shutdownNow();
	        exportThreadPool = null;
	    }
	  }

	  /**
	   * The name is read before deserializing so a rename can be logged as an event. On a failed
	   * save the caller gets the error and no broadcast happens, but the in-memory info keeps the
	   * new values; on success the incoming packet is sent unchanged to all connections.
	   */
	  protected void updateEditable(Object connId, ParBase o) {
	    String name = experiment.getName();
	    experiment.editableInfo.deserialize(o);
	    if (!name.equals(experiment.getName())) {
	      addEvent(connId, WatchDogEventType.INFO, "Experiment renamed to \"" + experiment.getName() + "\" by " + Server.getPersonName(connId));
	    }
	    String err = updateToDb();
	    if (err != null) {
	      this.sendPacket(connId, "#editable", err);
	    } else {
	      this.sendPacketToAll("editable", o);
	    }
	  }

	  /**
	   * Returns at once unless the server has the EXP_EVENTS feature.
	   */
	  public void addEvent(Object connId, WatchDogEventType type, String message) {
	    if (!Server.hasFeature(Feature.EXP_EVENTS)) return;
	    ExperimentEvent event = new ExperimentEvent(type, message);
	    addEvent(connId, event);
	  }

	  private void addEvent(Object connId, ExperimentEvent event) {
	    // With no person for connId the event is dropped, and a reply goes out only when connId is
	    // non-null, as it is for server-side calls with no connection.
	    PersonBase person = Server.getPerson(connId);
	    if (person == null) {
	      if (connId != null) {
	        this.sendPacket(connId, "#add-event", "No such person");
	      }
	      return;
	    }
	    // A negative time stands for the current moment: the running duration in tenths of a
	    // second, so 125 s gives 1250.
	    if (event.timeTenths < 0) event.timeTenths = experiment.getDurationSec() * 10;
	    event.userId = person.getId();
	    event.userFullName = person.getFullName();
	    try {
	      // Stored before broadcasting, so clients only receive events the database accepted.
	      db.addEvent(this.getId(), event);
	      this.sendPacketToAll("add-event", event.serialize());
	    } catch (SQLException e) {
	      if (connId != null) {
	        this.sendPacket(connId, "#add-event", e.toString());
	      }
	    }
	  }

	  private void modifyEvent(Object connId, ExperimentEvent event) {
	    PersonBase person = Server.getPerson(connId);
	    if (person == null) {
	        this.sendPacket(connId, "#modify-event", "No such person");
	      return;
	    }
	    if (event.timeTenths < 0) event.timeTenths = experiment.getDurationSec() * 10;
	    event.userId = person.getId();
	    event.userFullName = person.getFullName();
	    try {
	      db.modifyEvent(this.getId(), event);
	      this.sendPacketToAll("modify-event", event);
	    } catch (SQLException e) {
	      if (connId != null) {
	        this.sendPacket(connId, "#modify-event", e.toString());
	      }
	    }
	  }

	  /**
	   * The event is deleted by its own id alone; on success the id is broadcast so every client
	   * removes it.
	   */
	  private void deleteEvent(Object connId, int id) {
	    try {
	      db.deleteEvent(id);
	      this.sendPacketToAll("delete-event", id);
	    } catch (SQLException e) {
	      if (connId != null) {
	        this.sendPacket(connId, "#delete-event", e.toString());
	      }
	    }
	  }

	  protected void handleAddEvent(Object connId, ParBase o) {
	    ExperimentEvent event = new ExperimentEvent();
	    event.deserialize(o);
	    addEvent(connId, event);
	  }

	  protected void handleModifyEvent(Object connId, ParBase o) {
	    ExperimentEvent event = new ExperimentEvent();
	    event.deserialize(o);
	    modifyEvent(connId, event);
	  }

	  protected void handleDeleteEvent(Object connId, ParBase o) {
	    int id = o.getInt();
	    deleteEvent(connId, id);
	  }

	  public int getId() {
	    return experiment.getId();
	  }

	  //--------  IExperiment export section  --------//

	  @Override
	  public void export(String file, ExportFileFormat format) throws IOException {
	    // A null key collection makes the export cover every accessory of the experiment.
	    this.export(file, null, format);
	  }

	  @Override
	  public void export(String file, Collection<String> accKeys, ExportFileFormat format) throws IOException {
	    // Passes 0 and -1 as the range, the same pair the graph sender uses when a hole list is
	    // null.
	    this.export(file, accKeys, 0, -1, format);
	  }

	  /**
	   * Writes the file on the server, with the session's export settings (time format, CSV
	   * separator). CSV: a "time" column and one column per accessory, a row per sample time, as the
	   * multi-column export gives them to clients. XML: the experiment in its importable form.
	   */
	  @Override
	  public void export(String file, Collection<String> accKeys, int fromTimeSec, int toTimeSec, ExportFileFormat format)
	      throws IOException
	  {
	    // Only the time format and the CSV separator are read from this config below.
	    ExpExporterConfig cfg = new ExpExporterConfig(true);
	    switch (format) {
	      // Both XML formats produce the importable XML through JAXB, limited to
	      // fromTimeSec..toTimeSec.
	      case XML_IMPORTABLE:
	      case XML_MULTI_COLUMN: {
	        JaxbExperimentImporter export = new JaxbExperimentImporter();
	        export.importTimeFmt = cfg.timeFormat;
	        export.fromSec = fromTimeSec;
	        export.toSec = toTimeSec;
	        export.experiment = experiment;
	        try (Writer writer = new FileWriter(file)) {
	          JAXBMarshaller.marshall(export, writer, false, Experiment.jaxbClasses());
	        } catch (JAXBException e) {
	          // Wrapped so callers only ever see IOException from this method.
	          throw new IOException(e);
	        }
	        return;
	      }
	      case EXCEL:
	        throw new IOException("Export format not supported on the server: " + format);
	      default:
	        break;
	    }
	    // The key order fixes the column order; with null keys the list comes from the database.
	    List<String> keys = new ArrayList<>(accKeys == null ? db.accessoryKeys(getId()) : accKeys);
	    List<String> header = new ArrayList<>(keys);
	    header.add(0, "time");
	    try (Connection conn = db.createConnection();
	        ResultSet set = queryExportRecords(conn, keys, fromTimeSec, toTimeSec);
	        CSVPrinter out = new CSVPrinter(new FileWriter(file), CSVFormat.DEFAULT.withDelimiter(cfg.csvSep))) {
	      out.printRecord(header);
	      // Buffer of up to 100 merged rows per round.
	      RecordedMultiData data = new RecordedMultiData(100);
	      Map<Integer, String> accKeyMap = new HashMap<>();
	      RecordedMultiData.Row row = null;
	      // row carries the still-open last time from one round to the next. The loop ends on the
	      // first round that yields no rows, which happens once fillMultiExportRecords has
	      // exhausted and closed the set.
	      do {
	        row = fillMultiExportRecords(row, data, set, accKeyMap);
	        for (int i = 0; i < data.size(); i++) {
	          RecordedMultiData.Row r = data.get(i);
	          List<Object> record = new ArrayList<>();
	          record.add(Utilities.formatExpTime(r.timeTenths, cfg.timeFormat));
	          for (String key : keys) {
	            // An accessory with no value at that time gives null, which the printer writes as
	            // an empty field.
	            record.add(r.columns.get(key));
	          }
	          out.printRecord(record);
	        }
	      } while (!data.isEmpty());
	    } catch (SQLException e) {
	      db.handleSQLException(e);
	      throw new IOException(e);
	    }
	  }

	  //--------  Export section  --------//

	  ResultSet queryEventRecords(Connection conn, int expId, int fromTimeSec, int toTimeSec) throws SQLException {
	    return db.loadExpEvents(conn, expId, fromTimeSec, toTimeSec);
	  }

	  ResultSet querySimpleRecords(Connection conn, int expId, String accKey, int fromTimeSec, int toTimeSec, boolean withInfo) throws SQLException {
	    return db.loadSimpleData(conn, expId, accKey, fromTimeSec, toTimeSec, withInfo);
	  }

	  ResultSet queryPrecedingRecords(Connection conn, int expId, String accKey, int fromTimeSec, boolean withInfo) throws SQLException {
	    return db.loadPrecedingData(conn, expId, accKey, fromTimeSec);
	  }

	  ResultSet queryFollovingRecords(Connection conn, int expId, String accKey, int toTimeSec, boolean withInfo) throws SQLException {
	    return db.loadFollowingData(conn, expId, accKey, toTimeSec);
	  }

	  /**
	   * Maps keys to accessory ids and drops any key whose id is negative. A null key list stays
	   * null, while an empty or all-unknown list becomes an empty id list; both are passed to
	   * loadMultiData as they are.
	   */
	  ResultSet queryExportRecords(Connection conn, List<String> accKeyList, int from, int to) throws SQLException {
	    List<Integer> accList = null;
	    if (accKeyList != null) {
	      accList = new ArrayList<Integer>();
	      for (String accKey : accKeyList) {
	        int accId = db.getAccessoryId(conn, this.getId(), accKey);
	        if (accId >= 0) {
	          accList.add(accId);
	        }
	      }
	    }
	    return db.loadMultiData(conn, this.getId(), accList, from, to);
	  }

	  /**
	   * Clears expData, then reads records and merges those sharing a time into one row keyed by
	   * accessory key. It relies on the set being ordered by time: a row is complete only when a
	   * later time appears. The open row is returned and must be passed back on the next call, or
	   * its values are lost.
	   */
	  RecordedMultiData.Row fillMultiExportRecords(RecordedMultiData.Row row, RecordedMultiData expData, ResultSet set, Map<Integer, String> accKeyMap) throws SQLException {
	    int i = 0;
	    boolean next = true;
	    expData.clear();
	    // A null or closed set leaves expData empty, which ends the caller's loop.
	    if (set == null || set.isClosed()) return row;
	    // i counts completed rows only, so at capacity the loop stops with the open row still
	    // pending.
	    for (;i < expData.getCapacity();) {
	      // There are two possible cases:
	      // 1. No more items.
	      // 2. Buffer full, result set not closed yet.
	      if ((next = set.next()) == false) break;

	      int timeTenths = set.getInt("time");
	      // Only whole seconds are kept: 1230 tenths passes, 1235 is skipped.
	      if (timeTenths % 10 != 0) continue;
	      // A record with the same time as the open row adds a column to it instead of starting a
	      // new row.
	      if (row == null || timeTenths > row.timeTenths) {
	        // The first record creates the first row; empty rows are never added.
	        if (row != null && !row.isEmpty()) {
	          expData.add(row);
	          i++;
	        }
	        row = new RecordedMultiData.Row();
	        row.timeTenths = timeTenths;
	      }
	      String accKey = null;
	      int accId = set.getInt("acc_id");
	      // Each unknown id costs one lookup on its own short connection; the map keeps the key
	      // for the rest of the export.
	      if (accKeyMap.containsKey(accId)) {
	        accKey = accKeyMap.get(accId);
	      } else {
	        try (Connection conn = db.createConnection()) {
	          accKey = db.getAccessoryKey(conn, accId);
	          accKeyMap.put(accId, accKey);
	        }
	      }
	      Number value = (Number)set.getObject("value");
	      row.put(accKey, value);
	    }
	    // Reached only when the set ran out: the open row is flushed and the set closed, so the
	    // next call returns an empty buffer. Because i was below capacity, this extra row still
	    // fits.
	    if (!next) {
	      if (row != null && !row.isEmpty()) {
	        expData.add(row);
	      }
	      set.close();
	    }
	    return row;
	  }

	  //--------  Server to GUI uploads  --------//

	  public void startEventSender(final Object connId, final int fromSec, final int toSec) {
	    this.sendPacket(connId, "events-start");
	    Runnable run = new Runnable() {
	      @Override
	      public void run() {
	        if (logger.isLoggable(Level.FINE)) {
	          logger.fine("Events sender started: " + connId);
	        }
	        try (Connection conn = db.createConnection()) {
	          try (ResultSet set = queryEventRecords(conn, getId(), fromSec, toSec)){
	            while (set.next()) {
	              ExperimentEvent event = new ExperimentEvent();
	              event.loadFromDb(set);
	              // The user's full name is looked up per event; an unknown id gives "Unknown #"
	              // followed by the id.
	              PersonBase person = Server.getPersonById(event.userId);
	              if (person != null) {
	                event.userFullName = person.getFullName();
	              } else {
	                //TODO move to utility static method
	                event.userFullName = "Unknown #" + event.userId;
	              }
	              sendPacket(connId, "add-event", event.serialize());
	            }
	            DatabaseSupport.closeStatement(set);
	          } catch (SQLException e) {
	        	// A query or read error is reported while the connection stays open; the outer
	        	// catch covers failing to open the connection.
	        	sendPacket(connId, "#add-event", e.toString());
	          }
	        } catch (SQLException e) {
	          db.handleSQLException(e);
	          sendPacket(connId, "#add-event", e.toString());
	        }
	        sendPacket(connId, "events-done");
	        if (logger.isLoggable(Level.FINE)) {
	          logger.fine("Events sender finished: " + connId);
	        }
	      }
	    };
	    ExecutorService pool = senderPool();
	    try {
	      pool.execute(run);
	    } catch (RejectedExecutionException e) {
	      logger.warning("Task rejected: events-sender");
	    }
	  }

	  /**
	   * For each accessory key, the hole list is read as consecutive (from, to) second pairs; a
	   * null entry becomes the single pair (0, -1). Each pair gets its own connection and
	   * compressor sized to the pixel width, and sends preceding data, the range, following data
	   * and then graph-refresh for the key. graph-done ends the task; a rejected task is only
	   * logged.
	   */
	  public void startGraphSender(final Object connId, final ParBase accHolesMapObj, final int pixelsWidth) {
	    this.sendPacket(connId, "graph-start");
	    Runnable run = new Runnable() {
	      @Override
	      public void run() {
	        if (logger.isLoggable(Level.FINE)) {
	          logger.fine("Data sender started: " + connId);
	        }
	        int durationSec = experiment.getDurationSec();
	        boolean withInfo = false;
	        for (String accKey : accHolesMapObj.getKeys()) {
	          List<Integer> holes = new ArrayList<>();
	          ParBase holesObj = accHolesMapObj.get(accKey);
	          if (holesObj.isNull()) {
	            holes.add(0);
	            holes.add(-1);
	          } else {
	            for (ParBase o : holesObj.getArray()) {
	              holes.add(o.getInt());
	            }
	          }
	          // An odd-length list drops its last value: [10, 20, 30] gives only the pair (10,
	          // 20).
	          for (int i = 0; i < holes.size() - 1; i += 2) {
	            int fromSec = holes.get(i);
	            int toSec = holes.get(i + 1);
	            try (Connection conn = db.createConnection()) {
	              RecordedSimpleData accData = new RecordedSimpleData(RECORDS_PER_PACKET);
	              ExperimentUploadCompressor compressor =
	                  new ExperimentUploadCompressor(pixelsWidth, fromSec, toSec, durationSec);
	              //0. Clearing buffers
	              compressor.clear();
	              accData.clear();
	              accData.setAccessoryKey(accKey);
	              //1. Load data preceding the time range
	              try (ResultSet set = db.loadPrecedingData(conn, getId(), accKey, fromSec)){
	                compressor.fillAccessoryRecords(accData, set, false, withInfo);
	                DatabaseSupport.closeStatement(set);
	              } catch (SQLException e) {
	                sendPacket(connId, "#add-range", accKey + ": " + e.toString());
	              }
	              //2. Load and send main data block
	              boolean empty = true;
	              try (ResultSet set = querySimpleRecords(conn, getId(), accKey, fromSec, toSec, withInfo)){
	                // Repeats until a fill leaves the buffer empty, sending and clearing it after
	                // each non-empty fill.
	                do {
	                  compressor.fillAccessoryRecords(accData, set, false, withInfo);
	                  empty = accData.isEmpty();
	                  if (!empty) {
	                    sendPacket(connId, "add-range", accData);
	                    accData.clear();
	                  }
	                } while(!empty);
	                DatabaseSupport.closeStatement(set);
	              } catch (SQLException e) {
	                sendPacket(connId, "#add-range", accKey + ": " + e.toString());
	              }
	              //3. Load data following the time range
	              try (ResultSet set = db.loadFollowingData(conn, getId(), accKey, toSec)){
	                compressor.fillAccessoryRecords(accData, set, false, withInfo);
	                if (!accData.isEmpty()) {
	                  sendPacket(connId, "add-range", accData);
	                }
	                DatabaseSupport.closeStatement(set);
	              } catch (SQLException e) {
	                // Whatever was filled before the error is still sent, ahead of the error
	                // packet.
	                if (!accData.isEmpty()) {
	                  sendPacket(connId, "add-range", accData);
	                }
	                sendPacket(connId, "#add-range", accKey + ": " + e.toString());
	              }
	            } catch (SQLException e) {
	              // A failed connection is only passed to handleSQLException; the client still
	              // gets graph-refresh from the finally block.
	              db.handleSQLException(e);
	            } finally {
	              sendPacket(connId, "graph-refresh", accKey);
	            }
	          }
	        }
	        sendPacket(connId, "graph-done");
	        if (logger.isLoggable(Level.FINE)) {
	          logger.fine("Data sender finished: " + connId);
	        }
	      }
	    };
	    ExecutorService pool = senderPool();
	    try {
	      pool.execute(run);
	    } catch (RejectedExecutionException e) {
	      logger.warning("Task rejected: data-sender");
	    }
	  }

	  //--------  DB support  --------//
	  @Override
	  public boolean isRecording() {
		// Always false here; updateToDb passes this flag to the database update.
		return false;
	  }

	  /**
	   * Loads the experiment fields, resolves the starter and stopper ids to full names, then
	   * loads its devices. Any exception while resolving a name is logged and leaves that name as
	   * it was.
	   */
	  public void loadExperiment(Connection conn, ResultSet set) throws SQLException {
	    experiment.loadFromDb(set);
	    if (experiment.getStartedById() != null) {
	      try {
	        experiment.startedBy = Server.getPersonById(experiment.getStartedById()).getFullName();
	      } catch (Exception e) {
	        logger.severe("Unexpected exception " + e);
	      }
	    }
	    if (experiment.getStoppedById() != null) {
	      try {
	        experiment.stoppedBy = Server.getPersonById(experiment.getStoppedById()).getFullName();
	      } catch (Exception e) {
	        logger.severe("Unexpected exception " + e);
	      }
	    }
	    try (ResultSet devicesSet = db.loadExpDevices(conn, this.getId())) {
	      experiment.loadDevicesFromDb(devicesSet);
	      DatabaseSupport.closeStatement(devicesSet);
	    }
	  }

	  /**
	   * Rebuilds the accessory list from scratch; a key already present is skipped, so only its
	   * first row counts. The color int is read as packed RGB with full alpha. An SQL error is
	   * only logged and leaves the list with the accessories read so far.
	   */
	  public void readAccessoriesFromDb(Connection conn) {
	    experiment.clearAccessories();
	    try (ResultSet set = db.loadExpAccessories(conn, this.getId())) {
	      while (set.next()) {
	        String accKey = set.getString("key");
	        if (experiment.getAccessory(accKey) != null) continue;
	        String name = set.getString("name");
	        String unit = set.getString("unit");
	        Color color = new Color(set.getInt("color"));
	        int line = set.getInt("line");
	        String fmtString = set.getString("fmt");
	        int sortOrder = set.getInt("sort");
	        short dbType = set.getShort("type");
	        EAccessoryType type = EAccessoryType.fromType(dbType);
	        ExpAccessory acc = new ExpAccessory(accKey, name, unit, fmtString, color, line, sortOrder, type);
	        experiment.addAccessory(acc);
	      }
	      DatabaseSupport.closeStatement(set);
	    } catch (SQLException e) {
	      logger.log(Level.SEVERE, "", e);
	    }
	  }

	  /**
	   * Returns null on success and the error text otherwise, which updateEditable sends back to
	   * the caller.
	   */
	  protected String updateToDb() {
	    try {
	      db.updateExperiment(experiment, this.isRecording());
	      logger.info("Experiment " + experiment.getId() + " was updated in DB");
	      return null;
	    } catch (SQLException e) {
	      logger.log(Level.SEVERE, "", e);
	      return e.toString();
	    }
	  }

	  /**
	   * Logs the failure, then rethrows it so the caller can react.
	   */
	  public void deleteFromDb() throws SQLException {
	    try {
	      db.deleteExperiment(this.getId());
	    } catch (SQLException e) {
	      logger.log(Level.SEVERE, "Error deleting experiment " + this.getId(), e);
	      throw e;
	    }
	  }

	  public Collection<? extends IAccessory> accessories() {
		return experiment.accessories();
	  }

	  /**
	   * The cast throws ClassCastException for an accessory that is not an IServerAccessory; an
	   * unknown key gives null.
	   */
	  public IServerAccessory getAccessory(String accKey) {
		return (IServerAccessory) experiment.getAccessory(accKey);
	  }

	}
