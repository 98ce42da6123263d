/*
 * Integration tests of experiments, protocols and calibrations on a server connected to one device
 * process over TCP. Setup starts the device on a free port, starts the server pointed at it, moves
 * the device into a new group Lab, and keeps the group's experiment path, which the experiment
 * tests send to. startExperiment starts runs from the group's current settings. List, graph,
 * events and export replies arrive as a start packet, a run of item packets and a done packet, and
 * the helper loops read them that way. The tests share one server and its stored data, so they
 * look for names rather than counts.
 */
package psi.bioreactor.server.experiment;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Stream;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import psi.bioreactor.core.calibration.AccessoryCalibration;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.GroupInfo;
import psi.bioreactor.core.experiment.EditableExperimentInfo;
import psi.bioreactor.core.experiment.ExpExporterConfig;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.experiment.ExperimentEvent;
import psi.bioreactor.core.experiment.RecordedMultiData;
import psi.bioreactor.core.experiment.RecordedSimpleData;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.scripting.calibration.ECalibFunction;
import psi.bioreactor.core.scripting.experiment.ExportFileFormat;
import psi.bioreactor.core.scripting.experiment.ExportTimeFormat;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.test.PacketClient;
import psi.bioreactor.test.TestServer;

/** Experiments on a group that holds the device stand-in. */
class ExperimentsIT {

    /**
     * Key of the device accessory whose samples the tests read; it also names the export column
     * and the data the scripts query.
     */
    private static final String TEMPERATURE = "core.chip-temperature";

    private static Process device;
    private static TestServer server;
    /**
     * Address of the Lab group's experiment; it is set once in start and used by every request
     * that goes to the running experiment.
     */
    private static String[] expPath;

    @BeforeAll
    static void start() throws Exception {
        // experiments read by the test hold the server's accessories
        ServerExpAccesoryFactory.createInstance();
        // One free port serves both the device process and the device address given to the server.
        int port = TestServer.freePort();
        device = TestServer.standIn(port, "Zeta", 31);
        // devices.tcp.addrs points the server at the device on that port, so the server connects
        // to it by itself.
        server = new TestServer("experiments", "devices.tcp.addrs=localhost:" + port, "experiment.maxScriptTimeMs=5000").start();
        try (PacketClient admin = server.admin()) {
            // Waits until the server has connected to the device and reports it, because the
            // device cannot be moved into the group before that.
            DeviceInfo info = admin.awaitDevice("Zeta");
            admin.send("dev-list", "add-group", new GroupInfo("Lab", "stand-in").serialize());
            admin.await("add-group");
            // The group's key is only known once the server has created the group, so the group is
            // read back by name.
            GroupInfo group = admin.group("Lab");
            // The device is moved by its key into the group, so the group's experiment records its
            // accessories.
            admin.send("dev-list", "move-devices", new Object[] {info.getKey()}, group.key);
            admin.await("move-device");
            expPath = new String[] {"dev-list", group.key, "experiment"};
        }
    }

    @AfterAll
    static void stop() throws Exception {
        server.close();
        // The device process is stopped only after the server has closed.
        device.destroy();
    }

    /** Starts an experiment on the group with the protocol of the settings, or the given one. */
    static Experiment startExperiment(PacketClient client, String name, ParBase protocol) throws Exception {
        client.send(expPath, "get-settings");
        // The current settings hold the experiment and protocol the group would run; they are
        // reused so that only the name and planned duration change.
        ParBase settings = client.await("settings").getParams();
        Experiment exp = new Experiment();
        exp.deserialize(settings.get("experiment"));
        exp.setName(name);
        // One hour, far longer than any wait in these tests.
        exp.setPlannedDurationSec(3600);
        ParMap.Builder start = new ParMap.Builder();
        start.put("experiment", exp.serialize());
        start.put("protocol", protocol == null ? settings.get("protocol") : protocol);
        client.send(expPath, "start", start.getMap());
        // The server answers with start-notify or with the refusal #start; awaiting both lets a
        // refusal fail the assertion with its text instead of running into a wait.
        Packet started = client.await("start-notify", "#start");
        assertEquals("start-notify", started.getOperation(), started.toString());
        // The notify carries the experiment as the server stored it, including the id that the
        // saved-experiments requests need.
        exp.deserialize(started.getParams().get("experiment"));
        return exp;
    }

    @Test
    void experimentRecordsIsStoppedListedGraphedAndExported() throws Exception {
        try (PacketClient admin = server.admin()) {
            // The graph is opened before the start so that new samples reach this client as
            // add-new packets.
            admin.send(expPath, "open-graph");
            Experiment exp = startExperiment(admin, "Growth", null);
            Packet sample = admin.await(30000, "add-new");
            assertEquals(TEMPERATURE, sample.getParams().getItem(0).getString());
            // Item 0 of a sample is the accessory key and item 2 its value, expected between 20
            // and 30.
            double value = sample.getParams().getItem(2).getDouble();
            assertTrue(value > 20 && value < 30, "temperature " + value);

            // the database is not cleaned up while an experiment records
            assertEquals("#db-cleanup", admin.request("server", "db-cleanup", "db-cleanup", 0).getOperation());

            // An info event with -1 for both ids; the echoed add-event carries its text as item 5.
            ExperimentEvent note = new ExperimentEvent(-1, -1, null, WatchDogEventType.INFO, "inoculated", true);
            admin.send(expPath, "add-event", note.serialize());
            assertEquals("inoculated", admin.await("add-event").getParams().getItem(5).getString());

            // a few seconds of the experiment, so that its graph spans some time
            Thread.sleep(5000);
            admin.send(expPath, "stop");
            // Awaiting both stop and #stop turns a refused stop into a failing assertion instead
            // of a long wait.
            assertEquals("stop", admin.await("stop", "#stop").getOperation());

            // the recorded experiment
            assertTrue(listRecorded(admin).contains("Growth"));
            // Path of the stopped experiment under saved-experiments, addressed by the id from the
            // start notify.
            String[] recorded = {"server", "saved-experiments", Integer.toString(exp.getId())};

            ParMap.Builder holes = new ParMap.Builder();
            // The map has one key for each accessory to graph, here only the temperature, with a
            // null value.
            holes.put(TEMPERATURE, null);
            admin.send(recorded, "get-graph", holes.getMap(), 800);
            admin.await("graph-start");
            List<Double> graph = new ArrayList<>();
            // Ranges arrive until graph-done; each add-range holds points of one accessory, and
            // all values are collected for comparison with the export.
            for (Packet p = admin.await("add-range", "graph-done"); p.getOperation().equals("add-range");
                    p = admin.await("add-range", "graph-done")) {
                RecordedSimpleData range = new RecordedSimpleData();
                range.deserialize(p.getParams());
                assertEquals(TEMPERATURE, range.getAccessoryKey());
                for (int i = 0; i < range.size(); i++) {
                    graph.add(range.get(i).value);
                }
            }
            assertFalse(graph.isEmpty());

            admin.send(recorded, "get-events", 0, 100000);
            admin.await("events-start");
            boolean noted = false;
            // Events come as add-event packets until events-done; the loop only needs one of them
            // to carry the note added earlier.
            for (Packet p = admin.await("add-event", "events-done"); p.getOperation().equals("add-event");
                    p = admin.await("add-event", "events-done")) {
                noted |= p.getParams().getItem(5).getString().equals("inoculated");
            }
            assertTrue(noted);

            ExpExporterConfig export = new ExpExporterConfig(false);
            export.file = "growth.csv";
            // Multi-column CSV has one column per accessory, so each row's temperature can be read
            // by its key.
            export.exportFormat = ExportFileFormat.CSV_MULTI_COLUMN;
            export.timeFormat = ExportTimeFormat.SECONDS;
            export.toSec = -1;
            admin.send(recorded, "get-export", export.serialize());
            admin.await("export-start");
            // the graph's points are recorded values
            RecordedMultiData rows = new RecordedMultiData();
            // Item 1 of the first export-range holds the rows; only this first range is read
            // before export-done is awaited, so every graphed point must be in it.
            rows.deserialize(admin.await("export-range").getParams().getItem(1));
            List<Double> exported = new ArrayList<>();
            for (int i = 0; i < rows.size(); i++) {
                exported.add(rows.get(i).columns.get(TEMPERATURE).doubleValue());
            }
            assertTrue(exported.containsAll(graph), graph + " not in " + exported);
            admin.await("export-done");

            // The experiment is removed from the shared database, and the reply echoes its id.
            admin.send("server/saved-experiments", "remove", exp.getId());
            assertEquals(exp.getId(), admin.await("remove").getParams().getInt());
        }
    }

    /** The recorded experiments that a list with this filter gives, by name. */
    static List<String> listRecorded(PacketClient client) throws Exception {
        List<String> names = new ArrayList<>();
        // null is cast to Object so varargs sends it as one null parameter, a list without a
        // filter, rather than as a null array.
        client.send("server/saved-experiments", "list", (Object) null);
        client.await("start");
        for (Packet p = client.await("add", "done"); p.getOperation().equals("add"); p = client.await("add", "done")) {
            // Each add packet holds one experiment, whose name sits in its editable part.
            names.add(p.getParams().get("editable").get("name").getString());
        }
        return names;
    }

    @Test
    void protocolsAreSavedListedLoadedRemovedAndKeptAsXml(@TempDir Path dir) throws Exception {
        try (PacketClient admin = server.admin()) {
            admin.send(expPath, "get-settings");
            Protocol proto = new Protocol();
            proto.deserialize(admin.await("settings").getParams().get("protocol"));
            // init gives the copied default protocol a new name and creation time, and the list is
            // then searched by that name.
            proto.init("Daylight", System.currentTimeMillis());
            admin.send("server/saved-protocols", "save", proto.serialize());
            // The id from save-notify is needed later to load and remove the protocol.
            int id = admin.await("save-notify", "#save-notify").getParams().get("id").getInt();

            admin.send("server/saved-protocols", "list", (Object) null);
            admin.await("start");
            boolean listed = false;
            for (Packet p = admin.await("add", "done"); p.getOperation().equals("add"); p = admin.await("add", "done")) {
                listed |= p.getParams().get("name").getString().equals("Daylight");
            }
            assertTrue(listed);

            admin.send("server/saved-protocols", "load", id);
            Protocol loaded = new Protocol();
            // The params of the load reply are the protocol itself.
            loaded.deserialize(admin.await("load", "#load").getParams());
            assertEquals("Daylight", loaded.getName());

            Path xml = dir.resolve("daylight.xml");
            // export and importXml carry the protocol through an XML file in the temporary
            // directory and back.
            loaded.export(xml.toFile());
            assertEquals("Daylight", Protocol.importXml(xml.toFile()).getName());

            // a writer may not remove another user's protocol
            try (PacketClient writer = server.client("bio-reactor", "reactor")) {
                // The writer's remove comes back as #remove, and the admin's remove below still
                // finds the protocol and gets its id back.
                assertEquals("#remove", writer.request("server/saved-protocols", "remove", "remove", id).getOperation());
            }
            admin.send("server/saved-protocols", "remove", id);
            assertEquals(id, admin.await("remove").getParams().getInt());
        }
    }

    @Test
    void calibrationsAreSavedListedAndLoaded() throws Exception {
        // An anonymous subclass sets the function type to linear and the accessory key to the
        // temperature.
        AccessoryCalibration<?> calib = new AccessoryCalibration<>() {
            {
                funcType = ECalibFunction.LIN;
                accKey = TEMPERATURE;
            }
        };
        calib.setType("std");
        calib.setNotes("probe A");
        calib.addPoint(20, 21);
        calib.addPoint(30, 31.5);
        // The points (20, 21) and (30, 31.5) give the slope (31.5 - 21) / (30 - 20) = 1.05, which
        // the loaded calibration must hold as constant 1.
        calib.computeConstants();
        try (PacketClient admin = server.admin()) {
            admin.send("server/saved-calibrations", "save", calib.serialize());
            int id = admin.await("save-notify", "#save-notify").getParams().get("id").getInt();

            admin.send("server/saved-calibrations", "list", (Object) null);
            // The list reply holds every calibration in one packet, so its text is searched for
            // the notes.
            assertTrue(admin.await("list", "#list").getParams().toString().contains("probe A"));

            admin.send("server/saved-calibrations", "load", id);
            ParBase loaded = admin.await("load", "#load").getParams();
            assertEquals("probe A", loaded.get("notes").getString());
            assertEquals(1.05, loaded.get("consts").getItem(1).getDouble(), 1e-9);
        }
    }

    @Test
    void oldExperimentsAreImported() throws Exception {
        // An experiment in the older text format: a directory under recorded with info,
        // termination and data files.
        Path old = server.dir.resolve("recorded/exp-17");
        Files.createDirectories(old);
        Files.writeString(old.resolve("info"), "(start \"2015/03/01 10:00:00\")\n"
                + "(end \"2015/03/01 10:10:00\")\n"
                + "(device-name \"Old PBR\") (device-id \"77\")\n"
                + "(device-info (who pbr) (id 12) (version \"2.1\") (actinic-lights \"red\") (ods 680 735))\n"
                + "(experiment-info (experiment-name \"Old growth\") (organism \"Chlorella\") (stirring #t))\n");
        Files.writeString(old.resolve("termination"), "finished\n");
        Files.writeString(old.resolve("data"),
                "(time 0) (controls (actinic-lights (red 100)) (temperature 30)) (light-unspecific (OD-680 0.52) (OD-735 0.31) (temperature 29.8))\n"
                + "(time 60) (controls (actinic-lights (red 120)) (temperature 30)) (light-unspecific (OD-680 0.55) (OD-735 0.32) (temperature 30.1))\n");
        try (PacketClient admin = server.admin()) {
            admin.send("server/saved-experiments", "import");
            // The import runs on its own and the recorded directory disappears once it is done;
            // this checks every 100 ms for about 10 seconds.
            for (int i = 0; i < 100 && Files.exists(server.dir.resolve("recorded")); i++) {
                Thread.sleep(100);
            }
            assertTrue(listRecorded(admin).contains("Old growth"));
        }
        try (Stream<Path> files = Files.list(server.dir)) {
            // The old data is kept under a name starting with recorded.imported.
            assertTrue(files.anyMatch(f -> f.getFileName().toString().startsWith("recorded.imported.")));
        }
    }

    /**
     * Builds one protocol stage from its duration in seconds, the key of its current phase, and a
     * phase map that holds that phase with its source split into lines.
     */
    static ParBase stage(int durationSec, String phaseKey, String source) {
        ParMap.Builder phase = new ParMap.Builder();
        phase.put("split-source", ParSequence.createLines(source));
        ParMap.Builder phases = new ParMap.Builder();
        phases.put(phaseKey, phase.getMap());
        ParMap.Builder stage = new ParMap.Builder();
        stage.put("duration", durationSec);
        stage.put("current-key", phaseKey);
        stage.put("phase-map", phases.getMap());
        return stage.getMap();
    }

    @Test
    void scriptPhasesRunWithTheScriptApiAndSetTheRecordingPeriod() throws Exception {
        // Runs only on the first call, guarded by the global started. It loads lib.js, adds a
        // controller subclass whose checkpoints are logged, counts the recorded temperature rows,
        // exports them to CSV, and logs the starters of the recorded experiments along with the
        // context objects, which the assertions at the end check.
        String script = "if (typeof started == 'undefined') {\n"
                + "  started = true;\n"
                + "  loader.load('lib.js');\n"
                + "  var Controller = Java.extend(Java.type('psi.bioreactor.server.scripting.ExperimentController'),\n"
                + "    { checkPoint: function(t) { theLogger.info('controller checkpoint ' + t); } });\n"
                + "  theExperiment.getControllersManager().add(new Controller('ctl', 'Controller'));\n"
                + "  var rows = theExperiment.queryData('\"" + TEMPERATURE + "\"', 0, 100000);\n"
                + "  var n = 0;\n"
                + "  while (rows.next()) n++;\n"
                + "  theExperiment.export('script-export.csv', Java.type('psi.bioreactor.core.scripting.experiment.ExportFileFormat').CSV_MULTI_COLUMN);\n"
                + "  var recorded = theServer.recordedExperiments().experiments(null), starters = '';\n"
                + "  for each (var e in recorded) starters += ' ' + e.getStartedById();\n"
                + "  theLogger.info('starters:' + starters);\n"
                + "  theLogger.info('script: rows=' + n + ' recorded=' + recorded.size()"
                + " + ' accessory=' + theAccessory.getKey() + ' group=' + theGroup.getName() + ' ' + fromLib);\n"
                + "}\n";
        // a LIN fit of the recorded values, by the accessory and by least squares of the same rows
        String fit = "result = 1;\n"
                + "var rows = theExperiment.queryData('\"" + TEMPERATURE + "\"', 0, 100000), last = 0;\n"
                + "while (rows.next()) last = rows.getInt('time');\n"
                + "var to = Math.floor(last / 10) - 1, n = 0, sx = 0, sy = 0, sxx = 0, sxy = 0;\n"
                + "rows.beforeFirst();\n"
                + "while (rows.next()) {\n"
                + "  var x = rows.getInt('time'), y = rows.getDouble('value');\n"
                + "  if (x <= to * 10 && !rows.wasNull()) { n++; sx += x; sy += y; sxx += x * x; sxy += x * y; }\n"
                + "}\n"
                + "if (n >= 3 && typeof fitted == 'undefined') {\n"
                + "  fitted = true;\n"
                + "  var c = theAccessory.computeRegression(Java.type('psi.bioreactor.core.regression.ETrendFunction').LIN, 0, to);\n"
                + "  var b = (n * sxy - sx * sy) / (n * sxx - sx * sx);\n"
                + "  theLogger.info('regression: ' + c.length + ' ' + (Math.abs(c[1] - b) < 1e-9 && Math.abs(c[0] - (sy - b * sx) / n) < 1e-6));\n"
                + "}\n";
        // lib.js, loaded by the script, defines fromLib, which the log check at the end looks for.
        Files.writeString(server.dir.resolve("lib.js"), "var fromLib = 'lib loaded';\n");
        try (PacketClient admin = server.admin()) {
            admin.send(expPath, "get-settings");
            ParBase settings = admin.await("settings").getParams();
            // The temperature accessory's settings from the experiment are copied into its cycle,
            // which then gets the two script stages.
            ParBase acc = settings.get("experiment").get("accessories").get(TEMPERATURE);
            ParMap.Builder cycle = new ParMap.Builder();
            for (String key : acc.getKeys()) {
                cycle.put(key, acc.get(key));
            }
            // The first stage runs the script for 3 seconds and the second runs the fit for an
            // hour. The fit takes the last recorded time, sets to = floor(last / 10) - 1, and sums
            // x, y, x*x and x*y over rows with x <= to * 10; with last = 35, to = 2 and rows up to
            // 20 count. Once at least three rows count, it compares computeRegression's constants
            // with the intercept (sy - b * sx) / n and the slope b = (n*sxy - sx*sy) / (n*sxx -
            // sx*sx).
            cycle.put("stages", ParSequence.newVA(stage(3, "script", script), stage(3600, "script-acc-period", fit)));
            ParMap.Builder cycles = new ParMap.Builder();
            cycles.put(TEMPERATURE, cycle.getMap());
            ParMap.Builder protocol = new ParMap.Builder();
            // The default protocol is copied key by key with its cycles replaced, so only the
            // temperature accessory has stages.
            for (String key : settings.get("protocol").getKeys()) {
                protocol.put(key, settings.get("protocol").get(key));
            }
            protocol.put("cycles", cycles.getMap());

            // the idle experiment, once named, is recorded when the next one starts, with no starter
            EditableExperimentInfo named = new EditableExperimentInfo();
            named.name = "Named idle";
            admin.send(expPath, "set-editable", named.serialize());
            admin.await("editable");
            admin.send(expPath, "open-graph");
            startExperiment(admin, "Scripted", protocol.getMap());
            // the script-acc-period phase records every second
            int saved = 0;
            // last starts at -10 so that the first saved sample passes without a gap check.
            int last = -10;
            long end = System.currentTimeMillis() + 30000;
            while (saved < 3) {
                assertTrue(System.currentTimeMillis() < end, "no recording every second");
                ParBase sample = admin.await("add-new").getParams();
                int time = sample.getItem(1).getInt();
                // Only samples flagged as saved in item 3, at time 40 or later and newer than the
                // last one, count; each must follow the previous within 10, and three in a row
                // show the short recording period.
                if (sample.getItem(3).getBool() && time >= 40 && time > last) {
                    assertTrue(last < 0 || time - last <= 10, "recorded at " + last + " and " + time);
                    last = time;
                    saved++;
                }
            }
            // The fit logs its regression line once three rows qualify; this waits for it for
            // about 10 seconds before stopping.
            for (int i = 0; i < 100 && !server.log().contains("regression: "); i++) {
                Thread.sleep(100);
            }
            admin.send(expPath, "stop");
            admin.await("stop");
        }
        String log = server.log();
        assertTrue(log.contains("script: rows="), log);
        // The pattern needs a null among the starters, which the idle experiment gives when it is
        // recorded at the start.
        assertTrue(Pattern.compile("starters:[^\n]* null").matcher(log).find(), log);
        assertTrue(log.contains("accessory=" + TEMPERATURE + " group=Lab lib loaded"), log);
        // computeRegression returned three constants, and the first two matched the intercept and
        // slope of the least-squares sums.
        assertTrue(log.contains("regression: 3 true"), log);
        assertTrue(log.contains("controller checkpoint"), log);
        // The script's export file starts with a header of time and the accessory key.
        assertTrue(Files.readString(server.dir.resolve("script-export.csv")).startsWith("time," + TEMPERATURE));
    }
}
