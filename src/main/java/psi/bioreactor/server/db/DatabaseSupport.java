/*
 * Provides the server's data access layer on top of DatabaseCore. It builds a pooled DataSource,
 * reconnects in the background after connection failures, and writes zipped backups after freeing
 * disk space. It also stores and loads experiments, devices, accessories, measured data, events,
 * calibrations, users and protocols. Writes build a value list in the order of a column map's key
 * set and go through addRecord or mergeRecord, which run under readLock, while backup holds
 * writeLock. Methods that open their own connection pass an SQLException to handleSQLException
 * before rethrowing it. Measured data goes through a DatabaseWriter queue, which needs startWriter
 * before use and stopWriter at the end.
 */
package psi.bioreactor.server.db;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.DirectoryStream;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTransientConnectionException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.apache.commons.dbcp2.BasicDataSource;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.experiment.EditableExperimentInfo;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.regression.RegressionArrayProvider;
import psi.bioreactor.core.regression.RegressionDataProvider;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.calibration.CalibPoint;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.RegressionResultSetProvider;
import psi.bioreactor.server.authentication.PersonImpl;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.watchdog.WatchDog;

public abstract class DatabaseSupport extends DatabaseCore {
    /**
     * Shared by all instances. Server.logEvent receives it for events that are also reported under
     * the "db" category.
     */
    private static final Logger logger = Logger.getLogger(DatabaseSupport.class.getName());

    /**
     * 0x4000_0000 is 2^30 = 1,073,741,824 bytes. Backup requires at least 5 of these,
     * 5,368,709,120 bytes, of usable space.
     */
    private static final long GIGABYTE = 0x4000_0000;
    /**
     * Backup files are named with this prefix, then Utilities.formatFileTime of the current time,
     * then ".zip". The cleanup in backup matches files only by this prefix, so unrelated files in
     * the backup folder are never deleted.
     */
    private static final String BACKUP_FILE_PREFIX = "db.backup-";

    /**
     * Created in the constructor with a reference back to this object. It receives the rows from
     * addDataAsync, and deleteExperiment tells it to invalidate records of a removed experiment.
     */
    private DatabaseWriter dbWriter;
    /**
     * Maps "[expId]-accKey" to acc_id. It is created lazily on the first successful lookup and
     * only read or written inside the synchronized getAccessoryId.
     */
    private Map<String, Integer> accKeyIdCache;
    /**
     * True while deleteAllOldIdles is running, so a second call made meanwhile returns at once
     * instead of starting a parallel deletion.
     */
    private AtomicBoolean deletingIdles;

    /**
     * Stores the credentials in fields inherited from DatabaseCore for later use by
     * setupDataSource; nothing connects here.
     */
    public DatabaseSupport(String url, String user, String pwd) {
        this.url = url;
        this.user = user;
        this.pwd = pwd;
        dbWriter = new DatabaseWriter(this);

        deletingIdles = new AtomicBoolean();
    }

    /**
     * Deliberately empty. The result sets passed here are already closed by the callers'
     * try-with-resources blocks, so calls to it have no effect.
     */
    public static void closeStatement(ResultSet set) throws SQLException  {
        // Intentionally does nothing
    }

    /**
     * Subclasses name the JDBC driver class that the pooled data source loads.
     */
    protected abstract String getDriverClassName();

    @Override
    protected DataSource setupDataSource() {
        BasicDataSource ds = new BasicDataSource();

        ds.setDriverClassName(getDriverClassName());
        ds.setUsername(user);
        ds.setPassword(pwd);
        ds.setUrl(url);
        ds.setInitialSize(8);

        return ds;
    }

    /**
     * Must run before addDataAsync queues rows, since those rows are written only by the writer.
     */
    public void startWriter() throws ModuleException {
        dbWriter.startup();
    }

    /**
     * Asks the writer to shut down, then blocks in waitState until it reports STOPPED, passing
     * 2000 as the wait limit.
     */
    public void stopWriter() throws ModuleException, InterruptedException {
        dbWriter.shutdown();
        dbWriter.waitState(ModuleState.STOPPED, 2000);
    }

    /**
     * Calls open until it succeeds, sleeping 5000 ms between attempts. Any SQLException, and any
     * other exception whose direct cause is an SQLTransientConnectionException, leads to another
     * attempt. Every other exception is logged and rethrown, and an interrupt during the pause is
     * rethrown too. There is no attempt limit.
     */
    public void retryOpen() throws InterruptedException, Exception {
        boolean retry = false;
        do  {
            try {
                open();
                // Once any attempt fails, retry stays true, so this break is the only way the loop
                // ends after a later success.
                break;
            } catch(SQLTransientConnectionException ex) {
                logger.warning("Transient error connecting to DB: " + ex.getMessage());
                retry = true;
            } catch(SQLException ex) {
                logger.warning("SQL exception connecting to DB: " + ex.getMessage());
                retry = true;
            } catch(Exception ex) {
                // Only the immediate cause is checked; a transient error nested two levels deep is
                // rethrown rather than retried.
                Throwable cause = ex.getCause();
                if (cause instanceof SQLTransientConnectionException) {
                    logger.warning("Connection error connecting to DB: " + ex.getMessage());
                    retry = true;
                } else {
                    logger.severe(ex.toString());
                    throw ex;
                }
            }

            if(retry) {
                try {
                    Thread.sleep(5000);
                } catch(InterruptedException ie) {
                    logger.severe("Connecting to DB interrupted");
                    throw ie;
                }
            }
        } while(retry);
    }


    /**
     * Ignores the exception's content and acts only when the connection is open but no longer
     * valid. It closes the connection and starts a "db-reconnect" thread running retryOpen, so the
     * caller returns at once and can rethrow the original error. Being synchronized, concurrent
     * failures check isOpened and isValid one at a time.
     */
    public synchronized void handleSQLException(SQLException e) {
        if(isOpened() && !isValid()) {
            Server.logEvent(logger, Level.SEVERE, "db", "DB reconnecting in progress...");
            try {
                close();
            } catch(SQLException e2) {
                logger.severe("Error closing DB: " + e2);
            }

            Runnable run = new Runnable() {
                @Override
                public void run() {
                    try {
                        retryOpen();
                        Server.logEvent(logger, Level.INFO, "db", "DB reconnected");
                    } catch(Exception e) {
                        Server.logEvent(logger, Level.SEVERE, "db", "Error reconnecting DB: " + e);
                    }
                }
            };
            // A plain new thread is started on each reconnect. Its outcome is reported only
            // through Server.logEvent, not back to the caller.
            Thread t = new Thread(run, "db-reconnect");
            t.start();
        }
    }

    /**
     * Subclasses write the database backup to filePath over the given connection. backup calls it
     * while holding writeLock.
     */
    protected abstract void backupImpl(Connection conn, String filePath) throws SQLException;

    /**
     * Returns -1 when the store cannot report its space. Because backup tests bytes >= 0, an
     * unknown amount never blocks a backup.
     */
    private long getUsableSpace(FileStore fs)  {
        try {
            return fs.getUsableSpace();
        } catch(IOException ioe) {
            Server.logEvent(logger, Level.SEVERE, "db", "Error retrieving available space from " + fs + ": " + ioe);
            return -1;
        }
    }

    /**
     * Runs backup and reports the outcome to the log and, when dog is not null, to the watchdog.
     * It returns true unless backup threw an SQLException. Other runtime exceptions propagate.
     */
    public boolean userBackup(WatchDog dog) {
        String msg;
        try {
            backup();
            msg = "Database backup created";
            Server.logEvent(logger, Level.INFO, "db", msg);
            if(dog != null)
                dog.notifyUser("db", WatchDogEventType.INFO, msg);
            return true;
        } catch(SQLException e) {
            msg = "Error backing up the Database: " + e.getMessage();
            Server.logEvent(logger, Level.SEVERE, "db", msg);
            if(dog != null)
                dog.notifyUser("db", WatchDogEventType.SEVERE, msg);
            return false;
        }
    }

    /**
     * Refuses in maintenance mode via inMaintenanceCkeck. It measures free space in the backup
     * folder and, when cleanup is enabled and space is under 5 GiB, deletes older backups. It then
     * writes a new zip under writeLock, or skips the backup when space is still low.
     */
    public void backup() throws SQLException {
        inMaintenanceCkeck();

        ConfigSession cfg = ConfigSession.getInstance();
        // The backup folder defaults to "..", relative to the working directory. Cleanup defaults
        // to on.
        String filePath = cfg.getProperty("db.backupFolder", "..");
        boolean cleanUp = cfg.getBoolProperty("db.backupCleanup", true);

        // Starting at Long.MAX_VALUE makes the later space check pass when cleanup is off or the
        // file store is unknown, so the backup then runs without any space test.
        long bytes = Long.MAX_VALUE;
        Path dir = Paths.get(filePath);
        FileStore matchedStore = null;
        try {
            matchedStore = Files.getFileStore(dir);
        } catch(IOException e) {
            logger.severe("Cannot get file store for: " + dir + " :" + e.getMessage());
        }

        // 1 find available space
        if(cleanUp && matchedStore != null) {
            // 2 if space is low, delete old files (keep at least one file)
            bytes = getUsableSpace(matchedStore);
            // For example, 3,221,225,472 usable bytes (3 GiB) is below 5,368,709,120, so old
            // backups are pruned. A value of -1 from a failed query skips pruning.
            if(bytes >= 0 && bytes < 5 * GIGABYTE) {
                String msg = "There is only " + bytes + "B left on " + matchedStore + " before DB backup";
                Server.logEvent(logger, Level.WARNING, "db", msg);

                DirectoryStream.Filter<Path> filter = new DirectoryStream.Filter<Path>() {
                    @Override
                    public boolean accept(Path candidate) throws IOException {
                        // Matches only on the file name's prefix, not its extension or age.
                        return candidate.toFile().getName().startsWith(BACKUP_FILE_PREFIX);
                    }
                };

                List<Path> files = new ArrayList<Path>();
                // A listing error is swallowed. files then holds whatever was read before the
                // error, possibly nothing, and only those are considered for deletion.
                try(DirectoryStream<Path> ds = Files.newDirectoryStream(dir, filter)) {
                    for(Path p : ds)
                        files.add(p);
                } catch(IOException e) {
                }

                // Sort by name
                Collections.sort(files);

                // Skip newest file
                for(int i = 0; i < files.size() - 1; i++) {
                    logger.info("Deleting old DB backup file: " + files.get(i));
                    try {
                        Files.delete(files.get(i));
                    } catch(IOException e) {
                        logger.severe("Cannot delete file: " + files.get(i) + " :" + e.getMessage());
                        // Continue deleting other files
                    }
                }

                // Measured again so the final check sees the space freed by the deletions.
                bytes = getUsableSpace(matchedStore);
            }
        }

        // Still under 5 GiB after pruning, or with cleanup off and a known store, this only logs
        // at SEVERE and returns without throwing.
        if(bytes >= 0 && bytes < 5 * GIGABYTE) {
            Server.logEvent(logger, Level.SEVERE, "db", "Not enough space for DB backup on "
                + matchedStore + ": " + bytes);
        } else {
            // Held for the whole backup and released in finally, so it is released even when
            // backupImpl throws.
            writeLock();
            try {
                Server.logEvent(logger, Level.INFO, "db", "Database backup started");
                // Gives names like "db.backup-<formatted time>.zip". The prefix is what the
                // cleanup filter recognises next time.
                String fileName = BACKUP_FILE_PREFIX + Utilities.formatFileTime(System.currentTimeMillis()) + ".zip";
                Path file = dir.resolve(fileName);

                // A fresh connection used only for the backup, closed by try-with-resources before
                // writeUnlock.
                try(Connection conn = createConnection()) {
                    backupImpl(conn, file.toFile().getPath());
                } catch(SQLException e) {
                    handleSQLException(e);
                    throw e;
                }
            } finally {
                writeUnlock();
            }
        }
    }

    /**
     * Builds "UPDATE tableName SET cols WHERE idCol = id" and binds vals to the placeholders in
     * order. cols and vals must have the same length and the same order.
     */
    private void updateRecord(Connection conn, String tableName, String idCol, int id, List<String> cols,
            List<Object> vals) throws SQLException {
        SqlBuilder bld = createSqlBuilder();
        bld.update(tableName).updateSet(cols).
            where().eq(idCol, id);

        executeUpdate(conn, bld.toString(), vals);
    }

    /**
     * Answers from accKeyIdCache when possible. Otherwise it queries exp_acc_table by key and
     * experiment and caches a hit. A miss returns -1 and is not cached, so it queries again on the
     * next call. It is synchronized on this object, which also guards the cache map.
     */
    synchronized public int getAccessoryId(Connection conn, int expId, String accKey) throws SQLException {
        if(accKeyIdCache != null) {
            // For expId 12 and key "od" the cache key is "[12]-od", so identical keys in different
            // experiments stay separate.
            String key = "[" + expId + "]-" + accKey;
            Integer accId = accKeyIdCache.get(key);
            if(accId != null)
                return accId;
        }

        int id = -1;
        final SqlBuilder bld = createSqlBuilder();
        bld.select("acc_id").from("exp_acc_table").where().
            eq("key", bld.quote(accKey)).
            and().eq("exp_id", expId);

        try(ResultSet set = executeQuery(conn, bld.toString())) {
            if(set.next()) {
                id = set.getInt("acc_id");
                if(accKeyIdCache == null)
                    accKeyIdCache = new HashMap<String, Integer>();
                accKeyIdCache.put("[" + expId + "]-" + accKey,  id);
            }
            closeStatement(set);
        }

        return id;
    }

    /**
     * Returns the key of the first exp_acc_table row with this acc_id, or null when there is none.
     * It does not use or fill accKeyIdCache.
     */
    synchronized public String getAccessoryKey(Connection conn, int accId) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("key").from("exp_acc_table").where().eq("acc_id", accId);

        try(ResultSet set = executeQuery(conn, bld.toString())) {
            if(set.next()) {
                String key = set.getString("key");
                return key;
            }
            closeStatement(set);
        }

        return null;
    }

    /**
     * Inserts the experiment row and then one device_table row per device property, and returns
     * the generated exp_id. The 14 values follow the order of EXP_COLUMNS' keys with exp_id left
     * out. protoId may be null.
     */
    public int addExperiment(Connection conn, Experiment experiment, Integer protoId) throws SQLException {
        List<Object> vals = new ArrayList<>(15);
        vals.add(experiment.getName());
        vals.add(experiment.groupInfo.name);
        vals.add(new Timestamp(experiment.getStartMs()));
        vals.add(experiment.getStartedById());
        vals.add(experiment.getDurationSec());
        vals.add(experiment.termination);
        vals.add(experiment.getStoppedById());
        vals.add(protoId);
        EditableExperimentInfo editable = experiment.editableInfo;
        vals.add(experiment.getPlannedDurationSec());
        vals.add(editable.notes);
        vals.add(editable.inoculum);
        vals.add(editable.organism);
        vals.add(editable.medium);
        vals.add(editable.gassing);


        // Passing "exp_id" as the identity column removes it from the inserted columns, leaving 14
        // columns for the 14 values.
        addRecord(conn, "exp_table", EXP_COLUMNS.keySet(), "exp_id", vals);
        // Must run on the same connection right after the insert, so it reads this row's generated
        // key.
        int id = callIdentity(conn);
        // Devices are written after the id is known because every device row carries exp_id.
        addDevices(conn, id, experiment.devicesInfo);

        return id;
    }

    /**
     * Serializes the protocol into a buffer of exactly base.length() bytes, then zips it. It
     * appends the zipped bytes as the next value, or throws SQLException when the zip exceeds
     * 32000 bytes or cannot be written.
     */
    private void serializeProtocolToVals(Protocol proto, List<Object> vals) throws SQLException {
        ParBase base = proto.serialize();
        int len = base.length();
        ByteBuffer bb = ByteBuffer.allocate(len);
        base.serialize(bb);
        // flip sets the limit to the bytes just written and the position to 0, so saveZipToStream
        // reads the serialized data from its start.
        bb.flip();

        try(ByteArrayOutputStream baos = new ByteArrayOutputStream(4000)) {
            ParBase.saveZipToStream(bb, baos);
            byte[] zipped = baos.toByteArray();
            if(zipped.length > 32000)
                throw new SQLException("Protocol too big for DB: size=" + len);
            vals.add(zipped);
        } catch(IOException e) {
            logger.severe("Error saving protocol to DB: " + e);
            throw new SQLException("Cannot update zipped protocol: " + e.getMessage());
        }
    }

    /**
     * Records the end state: duration, termination and who stopped it, matched by the experiment's
     * id. Other columns are untouched.
     */
    public void endExperiment(Connection conn, Experiment experiment) throws SQLException {
        List<Object> vals = new ArrayList<Object>(3);
        vals.add(experiment.getDurationSec());
        vals.add(experiment.termination);
        vals.add(experiment.getStoppedById());

        List<String> cols = new ArrayList<String>(vals.size());
        cols.add("duration");
        cols.add("termination");
        cols.add("stopped_by");

        updateRecord(conn, "exp_table", "exp_id", experiment.getId(), cols, vals);
    }

    /**
     * Writes the user-editable fields with length limits. It adds planned_duration only while
     * recording, giving 7 columns, or 6 otherwise. The two ifs on isRecording keep cols and vals
     * aligned, so adding a field means adding it to both lists at the same position.
     */
    public void updateExperiment(Experiment experiment, boolean isRecording) throws SQLException {
        EditableExperimentInfo update = experiment.editableInfo;

        List<Object> vals = new ArrayList<Object>(7);
        vals.add(checkLimit(update.name,256));
        if(isRecording)
            vals.add(update.getPlannedDurationSec());
        vals.add(checkLimit(update.notes,4096));
        vals.add(checkLimit(update.inoculum,256));
        vals.add(checkLimit(update.organism,256));
        vals.add(checkLimit(update.medium, 256));
        vals.add(checkLimit(update.gassing,256));

        List<String> cols = new ArrayList<String>(vals.size());
        cols.add("name");
        if(isRecording)
            cols.add("planned_duration");
        cols.add("notes");
        cols.add("inoculum");
        cols.add("organism");
        cols.add("medium");
        cols.add("gassing");

        try(Connection conn = createConnection()) {
            updateRecord(conn, "exp_table", "exp_id", experiment.getId(), cols, vals);
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Stores the device's name, its type and every entry of its PropertyMap as separate name/value
     * rows, all with the same expId and device id. It switches auto-commit off while writing and
     * restores the caller's setting at the end.
     */
    private void addDeviceInfo(Connection conn, int expId, DeviceInfo info) throws SQLException {
        boolean auto = conn.getAutoCommit();
        conn.setAutoCommit(false);
        addDeviceProperty(conn, expId, info.getId(), "name", info.name);
        addDeviceProperty(conn, expId, info.getId(), "type", info.getType());
        PropertyMap props = info.getProperties();
        for(String propName : props.keySet()) {
            addDeviceProperty(conn, expId, info.getId(), propName, props.asString(propName));
        }
        conn.setAutoCommit(auto);
    }

    /**
     * No identity column is given, so all DEVICE_COLUMNS are inserted, matching the four values in
     * order.
     */
    private void addDeviceProperty(Connection conn, int expId, long devId, String propName,
            String propValue) throws SQLException {
        List<Object> vals = new ArrayList<>(4);
        vals.add(expId);
        vals.add(devId);
        vals.add(propName);
        vals.add(propValue);

        addRecord(conn, "device_table", DEVICE_COLUMNS.keySet(), null, vals);
    }

    /**
     * Returns null and strings of at most limit characters unchanged. A longer string is logged at
     * WARNING and shortened with substring.
     */
    public static String checkLimit(String updVal, int limit) {
        if(updVal != null && updVal.length() > limit) {
            logger.warning("Value will be truncated to " + limit + ": " + updVal);
            return updVal.substring(0, limit - 1);
        }

        return updVal;
    }

    /**
     * Replaces only proto_id of one experiment row, on a connection opened just for this call.
     */
    public void updateExperimentProtocol(int expId, int protoId) throws SQLException {
        List<Object> vals = new ArrayList<Object>(1);

        List<String> cols = new ArrayList<String>(vals.size());
        cols.add("proto_id");
        vals.add(protoId);

        try(Connection conn = createConnection()) {
            updateRecord(conn, "exp_table", "exp_id", expId, cols, vals);
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Inserts an accessory for an experiment and device and returns the generated acc_id. The
     * colour is stored as its packed RGB int and the type as its short form. Text fields are cut
     * to 80, 80, 32 and 8 characters by checkLimit.
     */
    public int addAccessory(Connection conn, IAccessory acc, int expId, long devId) throws SQLException {
        List<Object> vals = new ArrayList<>(EXP_ACC_COLUMNS.size());
        vals.add(expId);
        vals.add(devId);
        vals.add(checkLimit(acc.getKey(), 80));
        vals.add(checkLimit(acc.getName(), 80));
        vals.add(acc.getGraphColor().getRGB());
        vals.add(checkLimit(acc.getUnit(), 32));
        vals.add(acc.getGraphStyle());
        vals.add(checkLimit(acc.getFmtString(), 8));
        vals.add(acc.getSortOrder());
        vals.add(acc.getType().shortType());

        addRecord(conn, "exp_acc_table", EXP_ACC_COLUMNS.keySet(), "acc_id", vals);

        return callIdentity(conn);
    }

    /**
     * Does not touch the database itself; the row is handed to dbWriter's queue for "data_table",
     * so errors are not reported to the caller. NaN is stored as SQL NULL. timeTenths is in tenths
     * of a second, the same unit the load methods query.
     */
    public void addDataAsync(int expId, String accKey, int timeTenths, double value, String info) {
        List<Object> vals = new ArrayList<>(EXP_DATA_COLUMNS.size());
        vals.add(expId);
        vals.add(accKey);
        vals.add(timeTenths);
        vals.add(Double.isNaN(value) ? null : value);
        vals.add(checkLimit(info, 80));

        dbWriter.addToQueue("data_table", vals);
    }

    /**
     * Inserts the event without event_id and stores the generated id in the event before returning
     * it, so a later modifyEvent can key on it.
     */
    public int addEvent(int expId, ExperimentEvent event) throws SQLException {
        List<Object> vals = new ArrayList<>(EXP_EVENT_COLUMNS.size());
        vals.add(expId);
        vals.add(event.timeTenths);
        vals.add(event.userId);
        vals.add(event.type.name());
        vals.add(checkLimit(event.message, 1024));
        vals.add(event.isEditable());

        try(Connection conn = createConnection()) {
            addRecord(conn, "event_table", EXP_EVENT_COLUMNS.keySet(), "event_id", vals);

            int id = callIdentity(conn);
            event.setId(id);
            return id;
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Unlike addEvent, the event's own id comes first in the values and event_id is passed as the
     * merge key. The merge therefore updates the row with that id, or inserts it when absent.
     */
    public void modifyEvent(int expId, ExperimentEvent event) throws SQLException {
        List<Object> vals = new ArrayList<>(EXP_EVENT_COLUMNS.size());
        vals.add(event.getId());
        vals.add(expId);
        vals.add(event.timeTenths);
        vals.add(event.userId);
        vals.add(event.type.name());
        vals.add(checkLimit(event.message, 1024));
        vals.add(event.isEditable());

        try(Connection conn = createConnection()) {
            mergeRecord(conn, "event_table", EXP_EVENT_COLUMNS.keySet(), "event_id", vals);
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Removes a single event row by id on its own connection; no maintenance check is made here.
     */
    public void deleteEvent(int eventId) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.deleteFrom("event_table").where().eq("event_id", eventId);

        try(Connection conn = createConnection()) {
            executeUpdate(conn, bld.toString());
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Inserts the calibration header and then all its points and function constants on one
     * connection, and returns the generated calib_id. A failure part way leaves the rows already
     * written.
     */
    public int addCalibration(ServerAccessoryCalibration calib) throws SQLException {
        List<Object> vals = new ArrayList<>(CALIB_COLUMNS.size());
        vals.add(calib.getUserId());
        vals.add(calib.getType());
        vals.add(checkLimit(calib.getAccessoryKey(), 80));
        vals.add(checkLimit(calib.getCustomName(), 80));
        vals.add(checkLimit(calib.getAccessorySn(), 24));
        vals.add(calib.getDeviceId());
        vals.add(new Timestamp(calib.getCreatedMs()));
        vals.add(calib.getFuncType().name());
        vals.add(checkLimit(calib.getNotes(), 256));

        try(Connection conn = createConnection()) {
            addRecord(conn, "calib_table", CALIB_COLUMNS.keySet(), "calib_id", vals);

            int id = callIdentity(conn);

            // Locks the calibration object only for the id assignment, so other threads that
            // synchronize on it see a consistent id.
            synchronized(calib) {
                calib.setId(id);
            }

            // One list is reused for every point. Slot 0 keeps the calibration id, and slots 1 and
            // 2 are overwritten with x and y before each insert.
            List<Object> pointVals = new ArrayList<>(CALIB_POINTS_COLUMNS.size());
            pointVals.add(id);
            pointVals.add(null);
            pointVals.add(null);

            for(CalibPoint point : calib.getPoints()) {
                pointVals.set(1, point.x);
                pointVals.set(2, point.y);
                addRecord(conn, "calib_points_table", CALIB_POINTS_COLUMNS.keySet(), null, pointVals);
            }

            List<Object> constVals = new ArrayList<>(CALIB_CONSTS_COLUMNS.size());
            constVals.add(id);
            constVals.add(null);
            constVals.add(null);

            // The number of constants comes from the function type. Each is stored with its index,
            // 0 to count-1, as calib_const_id.
            for(int constId = 0; constId < calib.getFuncType().getConstsCount(); constId++) {
                double constVal = calib.getFuncConst(constId);
                constVals.set(1, constId);
                constVals.set(2, constVal);
                addRecord(conn, "calib_consts_table", CALIB_CONSTS_COLUMNS.keySet(), null, constVals);
            }

            return id;
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Blocked in maintenance mode. It deletes only the calib_table row; any point and constant
     * rows remain unless the schema removes them.
     */
    public void deleteCalibration(int calibId) throws SQLException {
        inMaintenanceCkeck();

        final SqlBuilder bld = createSqlBuilder();
        bld.deleteFrom("calib_table").where().eq("calib_id", calibId);

        try(Connection conn = createConnection()) {
            executeUpdate(conn, bld.toString());
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * @param sqlCondition additional condition for WHERE
     * @param top if 0 top isn't used
     */
    public ResultSet loadCalibrations(Connection conn, String sqlCondition, int top) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select(top, "*");
        bld.from("calib_table");
        bld.where(sqlCondition);
        bld.orderBy(false, "create_time");

        return executeQuery(conn, bld.toString());
    }

    public ResultSet loadCalibration(Connection conn, int id) throws SQLException {
        // For id 5 this passes the condition "calib_id=5" and no row limit.
        return loadCalibrations(conn, ("calib_id="+id), 0);
    }

    /**
     * Returns the raw/std pairs of one calibration in no specified order.
     */
    public ResultSet loadCalibrationPoints(Connection conn, int id) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("raw", "std").from("calib_points_table").
            where().
            eq("calib_id", id);

        return executeQuery(conn, bld.toString());
    }

    /**
     * Returns index/value pairs as written by addCalibration.
     */
    public ResultSet loadCalibrationConsts(Connection conn, int id) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("calib_const_id", "calib_const_value").
            from("calib_consts_table").where().eq("calib_id", id);

        return executeQuery(conn, bld.toString());
    }

    /**
     * Builds an INSERT with one placeholder per remaining column. When identityCol is given, the
     * database generates that column and it is dropped from the list.
     */
    public PreparedStatement prepareInsertStatement(Connection conn, String tableName, Collection<String> colSet,
            String identityCol) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();

        Collection<String> insCols = colSet;
        if(identityCol != null) {
            // The column collection is usually a map's keySet, and removing from a keySet removes
            // the map entry. The copy keeps the shared column maps intact.
            insCols = new ArrayList<>(colSet);
            insCols.remove(identityCol);
        }

        bld.insertInto(tableName).columns(insCols).values(insCols.size());
        PreparedStatement st = conn.prepareStatement(bld.toString());

        return st;
    }

    /**
     * Builds a MERGE over all given columns keyed on keyCol, with one placeholder per column.
     * Values must therefore include the key column.
     */
    public PreparedStatement prepareMergeStatement(Connection conn, String tableName, Collection<String> colSet,
            String keyCol) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();

        bld.merge(tableName).columns(colSet).key(keyCol).values(colSet.size());
        PreparedStatement st = conn.prepareStatement(bld.toString());

        return st;
    }

    /**
     * Prepares, binds and executes one insert under readLock, and returns the first element of
     * executePreparedStatement's result. The statement is closed before the lock is released.
     */
    private int addRecord(Connection conn, String tableName, Collection<String> colSet,
            String identityCol, Collection<Object> vals) throws SQLException {
        readLock();
        try(PreparedStatement st = prepareInsertStatement(conn, tableName, colSet, identityCol)) {
            addPreparedStatementRecord(st, vals);
            return executePreparedStatement(st)[0];
        } finally {
            readUnlock();
        }
    }

    /**
     * Same as addRecord, with a merge on keyCol instead of an insert.
     */
    private int mergeRecord(Connection conn, String tableName, Collection<String> colSet,
            String keyCol, Collection<Object> vals) throws SQLException {
        readLock();
        try(PreparedStatement st = prepareMergeStatement(conn, tableName, colSet, keyCol)) {
            addPreparedStatementRecord(st, vals);
            return executePreparedStatement(st)[0];
        } finally {
            readUnlock();
        }
    }

    /**
     * Reads the last identity generated on this connection with H2's CALL IDENTITY(). It must
     * follow the insert on the same connection, which every caller here does.
     */
    private int callIdentity(Connection conn) throws SQLException {
        Statement st = conn.createStatement();
        try(ResultSet set = st.executeQuery("CALL IDENTITY()")) {
            set.next();
            int identity = set.getInt(1);
            closeStatement(set);
            return identity;
        }
    }

    /**
     * Returns null when the accessory is unknown. Otherwise it returns the samples between fromSec
     * and toSec, ordered by time. Bounds are converted to tenths; for example 60..120 s queries
     * time 600..1200.
     */
    public ResultSet loadSimpleData(Connection conn, int expId, String accKey, int fromSec, int toSec, boolean withInfo) throws SQLException {
        int accId = getAccessoryId(conn, expId, accKey);
        if(accId < 0) // TODO throw SQLException or something like that
            return null;

        final SqlBuilder bld = createSqlBuilder();
        if(withInfo)
            bld.select("time", "value", "info");
        else
            bld.select("time", "value");
        bld.from("data_table").where().
            eq("exp_id", expId).
            and().eq("acc_id", accId).
            and().intRange("time", fromSec * 10, toSec * 10).
            orderBy(true, "exp_id", "acc_id", "time");

        long t = 0;
        if(logger.isLoggable(Level.FINE))
            t = System.currentTimeMillis();
        ResultSet set = executeQuery(conn, bld.toString());

        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Query time " + accKey + ": dur=" + (System.currentTimeMillis() - t));
        }

        return set;
    }

    /**
     * Finds the last sample strictly before timeSec and returns a set with its time and value. It
     * returns null when the accessory is unknown, timeSec is not positive or nothing precedes it.
     * It first searches a short window and widens it so a dense history is not scanned in full.
     */
    public ResultSet loadPrecedingData(Connection conn, int expId, String accKey, int timeSec) throws SQLException {
        int accId = getAccessoryId(conn, expId, accKey);
        if(accId < 0 || timeSec <= 0)
            return null;

        SqlBuilder bld = createSqlBuilder();
        // MAX over no rows still returns one row holding NULL, which leaves maxTimeO null and
        // makes the loop widen the window.
        bld.select("MAX(time)");
        bld.from("data_table");
        bld.where().eq("exp_id", expId).and().eq("acc_id", accId).
            and().lt("time", timeSec * 10).
            and().gte("time", "?");

        PreparedStatement prep = conn.prepareStatement(bld.toString(),
            ResultSet.TYPE_SCROLL_INSENSITIVE,
            ResultSet.CONCUR_READ_ONLY);

        long t = 0;
        if(logger.isLoggable(Level.FINE))
            t = System.currentTimeMillis();
        ResultSet set = null;

        // Widen the searched window backwards until a value is found or the start is reached
        int beforeSec = 300;
        Object maxTimeO = null;
        int iter = 0;
        int leftLimitTenths;
        do {
            if(set != null) {
                try {
                    set.close();
                } catch(SQLException e) { /* ignore */
                }
            }
            // Windows are 300 s, then 3600 s, then 43200 s before timeSec, clamped at 0. For
            // timeSec 1000 the first pass uses left limit 7000 tenths, the second clamps to 0, and
            // the loop ends after that pass even if nothing was found.
            leftLimitTenths = Math.max(0, (timeSec - beforeSec) * 10);
            prep.setObject(1, leftLimitTenths);
            set = prep.executeQuery();
            // Each pass looks 12 times further back than the previous one.
            beforeSec *= 12;
            iter++;
            if(set.next())
                maxTimeO = set.getObject(1);
        } while(leftLimitTenths > 0 && maxTimeO == null);

        set = null;
        if(maxTimeO != null) {
            // MAX(time) comes back as an Integer, matching the integer time column.
            int maxTime = (Integer) maxTimeO;
            bld = createSqlBuilder();
            // Limits the result to 1 row. Several rows could share the same exact time, and only
            // one is wanted.
            bld.select(1, "time", "value");
            bld.from("data_table");
            bld.where().eq("exp_id", expId).and().eq("acc_id", accId).
                and().eq("time", maxTime);

            prep = conn.prepareStatement(bld.toString());

            set = prep.executeQuery();
        }

        if(logger.isLoggable(Level.FINE)) {
            logger.fine("Left border query time " + accKey + ": iter=" + iter + " dur=" + (System.currentTimeMillis() - t));
        }

        return set;
    }

    /**
     * Returns the first sample strictly after timeSec, ordered by time with a row limit of 1. It
     * returns null for an unknown accessory, a non-positive timeSec or Integer.MAX_VALUE.
     */
    public ResultSet loadFollowingData(Connection conn, int expId, String accKey, int timeSec) throws SQLException {
        int accId = getAccessoryId(conn, expId, accKey);
        if(accId < 0 || timeSec <= 0 || timeSec == Integer.MAX_VALUE)
            return null;

        SqlBuilder bld = createSqlBuilder();
        bld.select(1, "time", "value");
        bld.from("data_table");
        bld.where().eq("exp_id", expId).and().eq("acc_id", accId).
            and().gt("time", timeSec * 10);
        bld.orderBy(true, "exp_id", "acc_id", "time");

        long t = 0;
        if(logger.isLoggable(Level.FINE))
            t = System.currentTimeMillis();
        ResultSet set = executeQuery(conn, bld.toString());

        if(logger.isLoggable(Level.FINE))
            logger.fine("Right border query time " + accKey +  ": dur=" + (System.currentTimeMillis() - t));

        return set;
    }

    /**
     * Returns acc_id, time and value for one experiment in the time range, ordered by time. A null
     * list selects all accessories. Otherwise only the listed accessory ids are selected.
     */
    public ResultSet loadMultiData(Connection conn, int expId, List<Integer> accIdList, int fromSec, int toSec) throws SQLException {
        SqlBuilder bld = createSqlBuilder();
        bld.select("acc_id", "time", "value");

        if(accIdList != null) {
            // H2's TABLE(X INT=?) turns one array parameter into a one-column table, and the inner
            // join keeps only data rows whose acc_id is in it.
            bld.from("TABLE(X INT=?) T").innerJoin("data_table").
                on(col("T", "X"), col("data_table", "acc_id"));
        } else {
            bld.from("data_table");
        }

        bld.where().eq("exp_id", expId).
            and().intRange("time", fromSec * 10, toSec * 10).
            orderBy(true, "time");

        if(accIdList != null) {
            PreparedStatement prep = conn.prepareStatement(bld.toString());
            // The whole id list is bound as a single array value to the one placeholder.
            prep.setObject(1, accIdList.toArray());
            return prep.executeQuery();
        }

        return executeQuery(conn, bld.toString());
    }

    /**
     * Deletes every data row of the experiment with time, in tenths, below timeTenths. It returns
     * the number of rows removed, or -1 after logging when the delete fails.
     */
    public int removeOldData(int expId, int timeTenths) {
        final SqlBuilder bld = createSqlBuilder();
        bld.deleteFrom("data_table").where().
            eq("exp_id", expId).
            and().lt("time", timeTenths);

        try(Connection conn = createConnection()) {
            return executeUpdate(conn, bld.toString());
        } catch(SQLException e) {
            handleSQLException(e);
            logger.severe("Error deleting old Idle data: " + e);
            return -1;
        }
    }

    /**
     * Selects full exp_table rows matching sqlCondition, oldest start first.
     */
    public ResultSet loadExperiments(Connection conn, String sqlCondition) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("*").from("exp_table").where(sqlCondition).orderBy(true, "start");

        return executeQuery(conn, bld.toString());
    }

    /**
     * Reads from exp_view rather than exp_table, so the columns come from the view's definition.
     */
    public ResultSet loadExperiment(Connection conn, int id) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("*").from("exp_view").where().eq("exp_id", id);

        return executeQuery(conn, bld.toString());
    }

    /**
     * Deletes the protocols linked to the experiment through exp_proto_table, then the experiment
     * row. It then makes the writer drop records of this experiment, which happens only when both
     * deletes succeed.
     */
    public void deleteExperiment(int id) throws SQLException {
        final SqlBuilder protoBld = createSqlBuilder();
        // Needs the experiment's exp_proto_table rows for its subquery, so it runs before the
        // experiment row is deleted.
        protoBld.deleteFrom("proto_table").where().inAny("proto_id").
            left().selectDistinct(0, "proto_id").from("exp_proto_table").
                where().eq("exp_id", id).
            right();

        final SqlBuilder expBld = createSqlBuilder();
        expBld.deleteFrom("exp_table").where().eq("exp_id", id);

        try(Connection conn = createConnection()) {
            executeUpdate(conn, protoBld.toString());
            executeUpdate(conn, expBld.toString());
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }

        dbWriter.invalidateExpRecords(id);
    }

    /**
     * Runs the deletion only if no other run is active and reports the count or error through
     * Server.logEvent. The flag is reset in finally, so a failed run does not block later ones.
     */
    public void deleteAllOldIdles(int agoDays) {
        if(deletingIdles.compareAndSet(false, true)) {
            Server.logEvent(logger, Level.INFO, "db", "Deleting old [Idle]s started");
            String msg;
            try {
                int deleted = deleteAllOldIdlesInt(agoDays);
                msg = "Deleting old [Idle]s done: " + deleted + " deleted";
                Server.logEvent(logger, Level.INFO, "db", msg);
            } catch(SQLException e) {
                msg = "Error deleting old [Idle]s " + e.getMessage();
                Server.logEvent(logger, Level.WARNING, "db", msg);
            } catch(InterruptedException e) {
                logger.severe("Interrupted deleting old idle experiments");
            } finally {
                deletingIdles.set(false);
            }
        }
    }

    /**
     * Selects "[Idle]" experiments with a non-empty termination, and deletes them one at a time,
     * pausing 10 seconds after each. When agoDays is positive, only those whose start plus
     * duration lies more than agoDays days before today are chosen; for example agoDays 30 means
     * ended before today minus 30 days. Returns the number deleted.
     */
    private int deleteAllOldIdlesInt(int agoDays) throws SQLException, InterruptedException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("exp_id").from("exp_table").where();
        // The time condition ends with and() so the name condition that follows joins it. Without
        // it, only the name and termination conditions apply.
        if(agoDays > 0)
            bld.lt("DATEADD('SECOND', duration, start)", "DATEADD('DAY', -" + agoDays + ", CURRENT_DATE())").and();
        bld.eq("name", bld.quote("[Idle]")).and().
            neq("termination", bld.quote(""));

        int count = 0;
        String selSql = bld.toString();
        try(Connection conn = createConnection();
            ResultSet set = executeQuery(conn, selSql)) {

            SqlBuilder delBld = createSqlBuilder();
            // One prepared delete is reused, with exp_id bound per row.
            delBld.deleteFrom("exp_table").where().eq("exp_id", "?");
            try(PreparedStatement st = conn.prepareStatement(delBld.toString())) {
                while(set.next()) {
                    int expId = set.getInt(1);
                    st.setInt(1, expId);
                    // Each row is added as a one-entry batch and executed immediately, so
                    // deletions are committed as they go rather than all at once.
                    st.addBatch();
                    executePreparedStatement(st);
                    count++;
                    logger.info("[Idle] deleted #" + expId);

                    // The pause spaces the deletions out. An interrupt ends the run with
                    // InterruptedException, which deleteAllOldIdles logs.
                    Thread.sleep(10000);
                }
            }

            closeStatement(set);
            return count;
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Returns every accessory row of one experiment in no specified order.
     */
    public ResultSet loadExpAccessories(Connection conn, int id) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("*").from("exp_acc_table").where().eq("exp_id", id);

        return executeQuery(conn, bld.toString());
    }

    /**
     * Returns every device property row of one experiment, as written by addDeviceInfo.
     */
    public ResultSet loadExpDevices(Connection conn, int id) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("*").from("device_table").where().eq("exp_id", id);

        return executeQuery(conn, bld.toString());
    }

    /**
     * Returns the experiment's events between fromSec and toSec, converted to tenths, ordered by
     * time.
     */
    public ResultSet loadExpEvents(Connection conn, int expId, int fromSec, int toSec) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("*").from("event_table").where().eq("exp_id", expId).
            and().intRange("time", fromSec * 10, toSec * 10).
            orderBy(true, "time");

        return executeQuery(conn, bld.toString());
    }

    /**
     * Returns the accessory keys of an experiment, or null when it has none or the query failed.
     * Callers must handle null rather than an empty collection.
     */
    public Collection<String> accessoryKeys(int expId) {
        Collection<String> keys = null;

        final SqlBuilder bld = createSqlBuilder();
        bld.select("key").from("exp_acc_table").where().eq("exp_id", expId);
        try(Connection conn = createConnection();
            ResultSet set = executeQuery(conn, bld.toString())) {
            while(set.next()) {
                if(keys == null)
                    keys = new ArrayList<String>();
                keys.add(set.getString("key"));
            }
            closeStatement(set);
        } catch(SQLException e) {
            handleSQLException(e);
            logger.log(Level.SEVERE, "", e);
        }

        return keys;
    }

    /**
     * Returns every user row on the caller's connection.
     */
    public ResultSet loadUsers(Connection conn) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.select("*").from("user_table");

        return executeQuery(conn, bld.toString());
    }

    /**
     * Inserts a user without user_id, then stores the generated id in the person and returns it.
     * The six values follow USER_COLUMNS' key order.
     */
    public int addUser(Connection conn, PersonImpl person) throws SQLException {
        List<Object> vals = new ArrayList<>(USER_COLUMNS.size());
        vals.add(person.getLogin());
        vals.add(person.getEncryptedPwd());
        vals.add(person.getName());
        vals.add(person.roleKey());
        vals.add(person.getEmail());
        vals.add(person.getReceivedEvents().name());

        addRecord(conn, "user_table", USER_COLUMNS.keySet(), "user_id", vals);
        int id = callIdentity(conn);
        person.setId(id);

        return id;
    }

    /**
     * Merges on login, so an existing user with that login is updated and a new login is inserted.
     * The column list is a copy of the key set with user_id removed, which leaves six columns for
     * the six values.
     */
    public void updateUser(Connection conn, PersonImpl person) throws SQLException {
        List<Object> vals = new ArrayList<>(USER_COLUMNS.size());
        vals.add(person.getLogin());
        vals.add(person.getEncryptedPwd());
        vals.add(person.getName());
        vals.add(person.roleKey());
        vals.add(person.getEmail());
        vals.add(person.getReceivedEvents().name());

        List<String> cols = new ArrayList<String>(USER_COLUMNS.keySet());
        cols.remove("user_id");

        mergeRecord(conn, "user_table", cols, "login", vals);
    }

    /**
     * Deletes every protocol with this name. A negative userId removes matching protocols of all
     * users; otherwise only those of that user are removed.
     */
    public void deleteProtocolsByName(int userId, String protoName) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        bld.deleteFrom("proto_table").where().eq("name", bld.quote(protoName));

        if(userId >= 0)
            bld.and().eq("user_id", userId);

        try(Connection conn = createConnection()) {
            executeUpdate(conn, bld.toString());
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Blocked in maintenance mode. It stores name, creation time, owner and the zipped serialized
     * protocol, and returns the generated proto_id. The protocol is locked while its fields are
     * read and serialized, so the stored values come from one consistent state.
     */
    public int addProtocol(Protocol proto) throws SQLException {
        inMaintenanceCkeck();

        List<Object> vals = new ArrayList<>(PROTO_COLUMNS.size());
        synchronized(proto) {
            vals.add(proto.name);
            vals.add(new Timestamp(proto.createdTimeMs));
            vals.add(proto.userId);

            serializeProtocolToVals(proto, vals);

            try(Connection conn = createConnection()) {
                addRecord(conn, "proto_table", PROTO_COLUMNS.keySet(), "proto_id", vals);

                int id = callIdentity(conn);
                return id;
            } catch(SQLException e) {
                handleSQLException(e);
                throw e;
            }
        }
    }

    /**
     * Blocked in maintenance mode, like addProtocol. It deletes one protocol row by id.
     */
    public void deleteProtocol(int id) throws SQLException {
        inMaintenanceCkeck();

        final SqlBuilder bld = createSqlBuilder();
        bld.deleteFrom("proto_table").where().eq("proto_id", id);

        try(Connection conn = createConnection()) {
            executeUpdate(conn, bld.toString());
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * withBinary selects all protocol columns; otherwise only id, name, create time and owner,
     * leaving out the stored protocol data. A non-null joinExp adds exp_proto_table's exp_id and
     * joins on proto_id.
     */
    public ResultSet loadProtocols(Connection conn, String sqlCondition, String joinExp,
        boolean withBinary) throws SQLException {
        final SqlBuilder bld = createSqlBuilder();
        String joinCol = null;
        if(joinExp != null)
            joinCol = col("exp_proto_table", "exp_id");

        if(withBinary)
            bld.select(col("proto_table", "*"), joinCol);
        else
            bld.select(col("proto_table", "proto_id"), col("proto_table", "name"),
                col("proto_table", "create_time"), col("proto_table", "user_id"), joinCol);

        bld.from("proto_table");

        if(joinExp != null) {
            switch(joinExp) {
                case "INNER":
                    bld.innerJoin("exp_proto_table");
                    break;
                case "OUTER":
                    bld.outerJoin("exp_proto_table");
                    break;
                case "LEFT":
                    bld.leftJoin("exp_proto_table");
                    break;
                case "RIGHT":
                    bld.rightJoin("exp_proto_table");
                    break;
                // Any join kind other than the four exact upper-case strings is rejected.
                default:
                    throw new IllegalArgumentException("joinExpr");
            }
            bld.on(col("proto_table", "proto_id"), col("exp_proto_table", "proto_id"));
        }

    bld.where(sqlCondition);

        return executeQuery(conn, bld.toString());
    }

    public void addProtocolHistory(int expId, int protoId, int durationSec) throws SQLException {
        List<Object> vals = new ArrayList<>(EXP_PROTO_COLUMNS.size());
        vals.add(expId);
        vals.add(protoId);
        vals.add(durationSec);

        try(Connection conn = createConnection()) {
            addRecord(conn, "exp_proto_table", EXP_PROTO_COLUMNS.keySet(), null, vals);
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }

    /**
     * Uses the connection field inherited from DatabaseCore, not a pooled connection from
     * createConnection.
     */
    protected Statement createStatement() throws SQLException {
        return connection.createStatement();
    }

    /**
     * Only "H2", matched exactly and case-sensitively, creates an instance. "MySql" and
     * "Postgresql" and any other name throw UnsupportedOperationException. A null type throws
     * NullPointerException from the string switch.
     */
    public static DatabaseSupport createInstance(String type, String host, String dbName, String user, String pwd)
        throws UnsupportedOperationException {
        switch(type) {
            case "H2":
                DatabaseSupport db = new H2(host, dbName, user, pwd);
                return db;
            case "MySql":
                throw new UnsupportedOperationException("MySql not supported yet");
            case "Postgresql":
                throw new UnsupportedOperationException("Postgresql not supported yet");
        }

        throw new UnsupportedOperationException("Unknown DB type: " + type);
    }

    /**
     * A null map writes nothing. Otherwise each device's properties are written under expId.
     */
    private void addDevices(Connection conn, int expId, Map<Integer, DeviceInfo> devicesInfo)
            throws SQLException {
        if(devicesInfo == null)
            return;

        for(DeviceInfo dev : devicesInfo.values()) {
            addDeviceInfo(conn, expId, dev);
        }
    }

    /**
     * Loads one accessory's samples between fromSec and toSec (converted to tenths) into an
     * in-memory array provider. It throws SQLException when the accessory is not found for this
     * experiment.
     */
    public RegressionDataProvider createRegressionDataProvider(int expId, String accKey, int fromSec, int toSec)
        throws SQLException {
        try(Connection conn = createConnection()) {
            int accId = getAccessoryId(conn, expId, accKey);
            if(accId < 0)
                throw new SQLException("No such accessory");

            SqlBuilder bld = createSqlBuilder();
            bld.select("time", "value").from("data_table").where().
                eq("exp_id", expId).
                and().eq("acc_id", accId).
                and().intRange("time", fromSec * 10, toSec * 10);
            ResultSet set = executeQuery(conn, bld.toString());

            // The rows are read here: closing the connection closes the set.
            List<double[]> rows = new ArrayList<>();
            for (double[] row : new RegressionResultSetProvider(set)) {
                rows.add(row);
            }
            return new RegressionArrayProvider(rows.toArray(new double[0][]));
        } catch(SQLException e) {
            handleSQLException(e);
            throw e;
        }
    }
}
