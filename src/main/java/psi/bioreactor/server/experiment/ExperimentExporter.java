/*
 * Streams one experiment's recorded data to a client connection as a sequence of named packets,
 * with each export running as a task on the supplied executor. Both public starters first call
 * startExport to send the experiment description and its events in the time range. They then send
 * accessory data, either key by key or as combined multi-accessory rows, and finish with an
 * "export-done" packet. Each task is registered under its file name so stop can clear its volatile
 * running flag, which the task checks between chunks. Query failures reach the client as packets
 * whose names start with '#'.
 */
package psi.bioreactor.server.experiment;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.experiment.ExpExporterConfig;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.experiment.RecordedMultiData;
import psi.bioreactor.core.experiment.RecordedSimpleData;
import psi.bioreactor.core.scripting.experiment.ExportFileFormat;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.db.DatabaseSupport;

public class ExperimentExporter {
    private static final Logger logger = Logger.getLogger(ExperimentExporter.class.getName());
    /**
     * Capacity given to RecordedSimpleData in the simple exporter; the multi exporter uses its own
     * capacity of 100.
     */
    private static final int RECORDS_PER_PACKET = 200;

    /**
     * Keyed by export file name and created on first use, so stop must handle null; a later export
     * with the same file replaces the earlier entry.
     */
    private Map<String, MyRunnable> exportThreads;
    private ExperimentSubSystemCommon sys;
    private ExecutorService service;

    public ExperimentExporter(ExperimentSubSystemCommon expSys, ExecutorService service) {
        this.sys = expSys;
        this.service = service;
    }

    /**
     * The flag is volatile because stop writes it on the caller's thread while the task reads it
     * on an executor thread.
     */
    private abstract class MyRunnable implements Runnable {
        public volatile boolean running = true;
    }

    private void addExport(String file, MyRunnable run) {
        if (this.exportThreads == null) {
            this.exportThreads = new HashMap<>();
        }

        this.exportThreads.put(file, run);
    }


    /**
     * Runs on the executor thread before any range data and never checks the running flag. If the
     * event query fails, the client gets "#export-event" and still receives "export-events-done",
     * so the events section is always closed.
     */
    private void startExport(final Object connId, final ExpExporterConfig cfg) {
        ExperimentExporter.this.sys.sendPacket(connId, "export-start", cfg.file);
        logger.info("Start Export response: " + cfg.file);

        sys.sendPacket(connId, "export-experiment", cfg.file, sys.experiment.serializeFull());
        logger.info("Experiment export response: " + cfg.file);

        sys.sendPacket(connId, "export-events-start", cfg.file);

        DatabaseSupport db = Server.getInstance().getDb();
        try (Connection conn = db.createConnection()) {
            try (ResultSet set = sys.queryEventRecords(conn, sys.getId(), cfg.fromSec, cfg.toSec)) {
                while (set.next()) {
                    ExperimentEvent event = new ExperimentEvent();

                    event.loadFromDb(set);

                    // The full name is filled in only when a person is found for the event's user
                    // id; otherwise the event is sent without it.
                    PersonBase person = Server.getPersonById(event.userId);
                    if (person != null) {
                        event.userFullName = person.getFullName();
                    }

                    sys.sendPacket(connId, "export-event", cfg.file, event.serialize());
                }

                DatabaseSupport.closeStatement(set);
            } catch (SQLException e) {
                logger.severe("SQL Exception during export:" + e);
                sys.sendPacket(connId, "#export-event", cfg.file, e.toString());
            }
        } catch (SQLException ex) {
            // Failures opening the connection go only to the database handler, not to the client.
            db.handleSQLException(ex);
        }

        sys.sendPacket(connId, "export-events-done", cfg.file);
    }

    public void startSimpleExporter(final Object connId, final ExpExporterConfig cfg) {
        MyRunnable run = new MyRunnable() {

            public void run() {
                startExport(connId, cfg);

                ExperimentUploadCompressor compressor = new ExperimentUploadCompressor(cfg.fromSec, cfg.toSec);

                RecordedSimpleData accData = new RecordedSimpleData(RECORDS_PER_PACKET);

                Collection<String> accKeys = cfg.selectedAccessoryKeys;

                // A null selection means every accessory key stored for this experiment.
                if (accKeys == null) {
                    accKeys = ExperimentExporter.this.sys.db.accessoryKeys(ExperimentExporter.this.sys.getId());
                }

                // Metadata is kept only for importable XML; any other format, including null, sets
                // skipMetadata.
                boolean skipMetadata = (cfg.exportFormat != ExportFileFormat.XML_IMPORTABLE);
                boolean withInfo = true;

                DatabaseSupport db = Server.getInstance().getDb();

                try (Connection conn = db.createConnection()) {
                    for (String accKey : accKeys) {
                        // Reset for each accessory so compressor state from the previous key does
                        // not carry into this one.
                        compressor.clear();

                        try (ResultSet set = ExperimentExporter.this.sys.querySimpleRecords(conn, ExperimentExporter.this.sys.getId(), accKey, cfg.fromSec, cfg.toSec, withInfo)) {
                            // Each pass fills the reused chunk from the still-open result set and
                            // sends it if it is non-empty; an empty chunk means the set is
                            // exhausted for this key.
                            do {
                                accData.clear();

                                compressor.fillAccessoryRecords(accData, set, skipMetadata, withInfo);

                                if (!accData.isEmpty()) {
                                    accData.setAccessoryKey(accKey);
                                    ExperimentExporter.this.sys.sendPacket(connId, "export-range", cfg.file, accData);
                                }
                                // The stop check comes after sending, so a chunk that is already
                                // filled still goes out before the loop ends.
                                if (!running || accData.isEmpty()) {
                                    DatabaseSupport.closeStatement(set);
                                    break;
                                }
                            } while (true);
                        } catch (SQLException e) {
                            logger.severe("SQL Exception during export:" + e);
                            // The error is prefixed with the accessory key, and the outer loop
                            // goes on to the next key.
                            ExperimentExporter.this.sys.sendPacket(connId, "#export-range", cfg.file, accKey + ": " + e.toString());
                        }

                        // Ends the whole export after a stop, so no further keys are queried;
                        // "export-done" is still sent.
                        if (!running) {
                            break;
                        }
                    }
                } catch (SQLException ex) {
                    db.handleSQLException(ex);
                }

                sys.sendPacket(connId, "export-done", cfg.file);
                logger.info("Data export finished: " + connId);
            }
        };

        // Registered before submission, so stop can reach the task even before the executor starts
        // it.
        addExport(cfg.file, run);

        try {
            this.service.execute(run);
        } catch (RejectedExecutionException e) {
            logger.warning("Task rejected: acc export");
        }
    }

    /**
     * Uses one query across the selected keys, passing cfg.selectedAccessoryKeys as given, without
     * the null fallback used by the simple exporter.
     */
    public void startMultiExporter(final Object connId, final ExpExporterConfig cfg) {
        MyRunnable run = new MyRunnable() {

            public void run() {
                startExport(connId, cfg);

                int capacity = 100;
                RecordedMultiData exportData = new RecordedMultiData(capacity);
                RecordedMultiData.Row row = null;
                DatabaseSupport db = Server.getInstance().getDb();
                Map<Integer, String> accKeyMap = new HashMap<>();

                try (Connection conn = db.createConnection();
                        ResultSet set = ExperimentExporter.this.sys.queryExportRecords(conn, cfg.selectedAccessoryKeys, cfg.fromSec, cfg.toSec)) {
                    do {
                        // The returned row is passed back in on the next call, and accKeyMap
                        // persists across calls, so state carries from one chunk to the next.
                        row = sys.fillMultiExportRecords(row, exportData, set, accKeyMap);

                        if (!exportData.isEmpty()) {
                            sys.sendPacket(connId, "export-range", cfg.file, exportData);

                            if (logger.isLoggable(Level.FINE)) {
                                logger.fine("Range export response: " + cfg.file);
                            }
                        } else {
                            // An empty chunk ends the loop through the same flag that stop clears.
                            running = false;
                        }
                    } while (running);

                    DatabaseSupport.closeStatement(set);
                } catch (SQLException e) {
                    // Here the connection and query failures share one handler, so both the
                    // database handler and the client are told.
                    db.handleSQLException(e);
                    logger.severe("SQL Exception during export:" + e);
                    sys.sendPacket(connId, "#export-range", cfg.file, e.toString());
                }

                sys.sendPacket(connId, "export-done", cfg.file);
                logger.info("Done export response: " + cfg.file);
            }
        };

        this.addExport(cfg.file, run);

        try {
            service.execute(run);
        } catch (RejectedExecutionException e) {
            logger.warning("Task rejected: multi export");
        }
    }

    /**
     * Only the file name selects the task. Unknown names are ignored, and a stopped task still
     * sends "export-done" after its current chunk.
     */
    public void stop(Object connId, String file) {
        // The map is created lazily by the first export
        if (this.exportThreads == null) {
            return;
        }

        MyRunnable run = this.exportThreads.get(file);

        if (run != null) {
            run.running = false;
        }
    }
}
