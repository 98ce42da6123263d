/*
 * Migrates experiments recorded in an older on-disk layout into the database. importExperiments
 * walks each subdirectory of a working-directory folder named recorded. For each one it parses an
 * info file (times, device properties, light names, OD wavelengths, descriptive fields) and a
 * termination file into an Experiment, inserts the experiment and registers its accessories. It
 * then streams the data file line by line into batched inserts on one prepared statement.
 * Accessory keys built at registration must equal the keys built while reading data, because each
 * data row resolves its accessory id by key. The maxTimeTenths field is shared by parseData and
 * parseLine, so an instance runs one import at a time.
 */
package psi.bioreactor.server.experiment.recorded;

import java.awt.Color;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.antlr.v4.runtime.ANTLRFileStream;
import org.antlr.v4.runtime.ANTLRInputStream;
import org.antlr.v4.runtime.CharStream;
import org.antlr.v4.runtime.CommonTokenStream;

import psi.bioreactor.core.accessories.AccessoryBase;
import psi.bioreactor.core.accessories.ArtificialAccessoryBase;
import psi.bioreactor.core.accessories.Lights;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.experiment.EditableExperimentInfo;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.utils.WaveLength;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.DeltaAccessory;
import psi.bioreactor.server.accessories.QuotientAccessory;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.importer.gen.OldExperimentLexer;
import psi.bioreactor.server.importer.gen.OldExperimentParser;
import psi.bioreactor.server.importer.scheme.ScBase;

/**
 * Holds the database helper and the subsystem that reloads each imported experiment. The
 * constructor only stores the subsystem, so nothing touches disk or database until
 * importExperiments is called.
 */
public class OldExperiments
{

    /**
     * Carries the light names and OD wavelengths read from the info file to addAccessories. A null
     * array means the info file had no such list, except ods, which parseInfo fills with a
     * default.
     */
    private static class ExpAccInfo
    {

        /**
         * Actinic light names with the first letter upper-cased, e.g. red becomes Red. parseLine
         * capitalizes the data-file names the same way, so the keys match.
         */
        String[] actinic;
        /**
         * External light names exactly as written in the info file. They are not capitalized, and
         * parseLine also uses the raw name.
         */
        String[] external;
        /**
         * Measuring light names, capitalized like the actinic ones. Each one yields four FLM
         * accessories.
         */
        String[] measuring;
        /**
         * OD sensor wavelengths as integers. The first two in the list feed the quotient and delta
         * accessories.
         */
        int[] ods;
    }

    private static final Logger logger = Logger.getLogger(OldExperiments.class.getName());

    /**
     * Group names under which accessory keys are built. Registration and data import must use the
     * same ones.
     */
    private static final String GasAnalyserSubSystemCommon_KEY = "gas-analyser";
    private static final String ProbesSubSystem_KEY = "probes";
    private static final String OdSensorsSubSystem_KEY = "od-sensors";
    private static final String FlmSubSystemCommon_KEY = "flm";
    private static final String ThermoSubSystemCommon_KEY = "thermo";

    public static final int O2H2SensorBase_O2_MODE = 0;
    public static final int O2H2SensorBase_H2_MODE = 1;
    /**
     * Names of the derived OD accessories. The quotient is limited to plus or minus
     * OdSensor_MAX_QUOTIENT, and its unit is the prefix followed by the first OD sensor's unit.
     */
    private static final String OdSensorBase_QUOTIENT_ACCESSORY_KEY = "od-division";
    private static final String OdSensorBase_DELTA_ACCESSORY_KEY = "od-delta";
    private static final double OdSensor_MAX_QUOTIENT = 8.0;
    private static final String OdSensor_QUOTIENT_UNIT_PEFIX = "_div_";

    /**
     * Taken from the server singleton when the object is built, so the server must exist before
     * this class is constructed.
     */
    private DatabaseSupport db = Server.getInstance().getDb();
    private RecordedExperimentsSubSystem sys;
    /**
     * Largest sample time seen in the current data file, in tenths of a second. parseData resets
     * it and parseLine raises it.
     */
    private int maxTimeTenths;

    public OldExperiments(RecordedExperimentsSubSystem sys)
    {
        this.sys = sys;
    }

    /**
     * Imports each subdirectory of the relative folder recorded on its own. An exception from one
     * directory is logged and the loop moves on, so one broken experiment does not stop the rest.
     * Plain files in the folder are skipped. Afterwards the folder is renamed whatever the
     * outcome, so the existence check finds nothing on a later call.
     */
    public void importExperiments()
    {
        File oldRecorded = new File("recorded");
        // Returns quietly when the folder is absent or is a file. Nothing is renamed in that case.
        if(!oldRecorded.exists() || !oldRecorded.isDirectory())
            return;

        for(String dirStr : oldRecorded.list())
        {
            File dir = new File(oldRecorded, dirStr);
            if(!dir.isDirectory())
                continue;

            try
            {
                importExperiment(dir);
                logger.info("Old experiment imported: "+ dir.getName());
            }
            catch(IOException e)
            {
                // An IOException gets a one-line message without a stack trace. Any other
                // exception, including SQLException and runtime errors from malformed input, is
                // logged with its trace.
                logger.severe("IOError importing old experiment: "+ dir.getName() +": "+ e.toString());
            }
            catch(Exception e)
            {
                logger.log(Level.SEVERE, "Error importing old experiment: "+ dir.getName(), e);
            }
        }

        // Picks a free name. With stamp T it tries recorded.imported.T, then
        // recorded.imported.T_0, recorded.imported.T_1 and so on; each suffix is added to the base
        // name, not to the previous try.
        String timeStamp = Utilities.formatFileTime(System.currentTimeMillis());
        String newNameStr = "recorded.imported." + timeStamp;
        File newName = new File(newNameStr);
        int i = 0;
        while(newName.exists())
            newName = new File(newNameStr +"_"+ i++);

        oldRecorded.renameTo(newName);

        logger.info("Import of old experiments finished");
    }

    /**
     * Builds one Experiment from the three files of a directory and writes it. The order of the
     * database steps matters: addExperiment yields the id that addAccessories and parseData need,
     * and parseData looks up accessory ids that addAccessories must already have inserted.
     * endExperiment runs after parseData has set the real duration. A missing info, termination or
     * data file surfaces as an IOException from its parser.
     */
    private void importExperiment(File dir)
            throws IOException, SQLException
    {
        File infoFile = new File(dir, "info");
        File termFile = new File(dir, "termination");
        File dataFile = new File(dir, "data");

        Experiment exp = new Experiment();
        ExpAccInfo expInfo = parseInfo(infoFile, exp);
        {
            // The directory name is added to the notes after anything parseInfo put there, so the
            // imported record can be traced back to its folder.
            String oldId = dir.getName();
            EditableExperimentInfo editableInfo = exp.editableInfo;
            editableInfo.notes += "\nOld ID: "+ oldId;
        }
        parseTermination(termFile, exp);

        // One connection and one insert statement for data_table serve the whole experiment. Both
        // close when the block ends, even on failure.
        try(Connection conn = db.createConnection();
            PreparedStatement st = db.prepareInsertStatement(conn, "data_table", DatabaseCore.EXP_DATA_COLUMNS.keySet(), null);)
        {
            exp.setId(db.addExperiment(conn, exp, null));
            addAccessories(conn, expInfo, exp);
            exp.durationSec = parseData(conn, st, dataFile, exp);
            db.endExperiment(conn, exp);
            // Reloads the finished experiment from the database through the subsystem, so the
            // subsystem holds what the stored rows contain rather than this in-memory object.
            sys.readExperimentFromDb(conn, exp.getId());
        }
        catch(SQLException e)
        {
            // The exception is rethrown after the database helper has handled it, so
            // importExperiments still logs this directory as failed.
            db.handleSQLException(e);
            throw e;
        }
    }

    /**
     * Parses the whole info file with the generated grammar into a tree of ScBase nodes, copies it
     * into exp, and returns the light and OD lists for addAccessories. The tree must contain
     * device-info and experiment-info sections and either device-name or reactor-id. If one is
     * absent, a NullPointerException leaves this method and the directory is logged as failed.
     */
    private ExpAccInfo parseInfo(File info, Experiment exp) throws IOException
    {
        CharStream inputStream = new ANTLRFileStream(info.getAbsolutePath());
        OldExperimentLexer lexer = new OldExperimentLexer(inputStream);
        // Only the lexer's error listeners are removed; the parser keeps its default listeners.
        lexer.removeErrorListeners();
        OldExperimentParser parser = new OldExperimentParser(new CommonTokenStream(lexer));
        parser.root();
        ScBase scRoot = parser.getScRoot();

        try
        {
            ScBase scStart = scRoot.getByName("start");
            // Start and end are parsed in the JVM's default time zone. The planned duration is the
            // difference in whole seconds, truncated: an end two hours after the start gives
            // 7,200,000 ms and 7200 s. durationSec starts equal to it and is later replaced by the
            // length of the data.
            exp.startMs = parseTime((String) scStart.first().getValue());

            ScBase scEnd = scRoot.getByName("end");
            long endMs = parseTime((String) scEnd.first().getValue());

            exp.setPlannedDurationSec((int) ((endMs - exp.getStartMs()) / 1000));
            exp.durationSec = exp.getPlannedDurationSec();
        }
        catch(ParseException e)
        {
            // A bad time only logs a warning. Fields not yet assigned keep their defaults, and the
            // import continues.
            logger.warning("Cannot parse old experiment times: file " + info.getAbsolutePath() + ": " + e);
        }

        // Both user ids are set to 1 for every imported experiment.
        exp.setStartedById(1);
        exp.setStoppedById(1);

        ScBase devInfo = scRoot.getByName("device-info");
        ScBase devName = scRoot.getByName("device-name");
        ScBase devId = scRoot.getByName("device-id");
        // importExperiment always passes a file named info, so this key is always dev-info.
        DeviceInfo di = new DeviceInfo("dev-" + info.getName());
        if(devName != null)
        {
            di.name = (String)devName.first().getValue();
        }
        else
        {
            // Without device-name, the reactor-id value becomes the name.
            di.name = (String)scRoot.getByName("reactor-id").first().getValue();
        }
        ExpAccInfo expContext = new ExpAccInfo();
        if(devId != null)
        {
            // The id text is read as a long and then narrowed to int, so values beyond the int
            // range wrap. Without device-id, the DeviceInfo keeps the id its constructor gave it.
            int id = (int)Long.parseLong((String)devId.first().getValue());
            di.setId(id);
        }

        // Each child of device-info is either mapped to a known property, with both underscore and
        // hyphen spellings accepted, or stored under its own name with its first value.
        for (ScBase sc : devInfo.items())
        {
            switch(sc.getName())
            {
                case "who":
                    // For who, the device type is the name of the first child, not its value.
                    di.setType(sc.first().getName()); break;

                case "id":
                    di.setProperty("fw-id", sc.first().getValue()); break;

                case "version":
                    di.setProperty("fw-version", sc.first().getValue()); break;

                case "thermoregulator_version":
                case "thermoregulator-version":
                    di.setProperty("thermoregulator-version", sc.first().getValue()); break;

                case "actinic_lights":
                case "actinic-lights":
                {
                    // Light lists become a property string of parenthesised names, e.g. red and
                    // white give (Red)(White) here. External names are not capitalized.
                    String lightCfg = "";
                    expContext.actinic = new String[sc.items().size()];
                    int i = 0;
                    for (ScBase scLight : sc.items())
                    {
                        expContext.actinic[i] = capitalizeFirst((String) scLight.getValue());
                        lightCfg += "(" + expContext.actinic[i] + ")";
                        i++;
                    }
                    di.setProperty("actinic-lights", lightCfg);
                    break;
                }

                case "external_lights":
                case "external-lights":
                {
                    String lightCfg = "";
                    expContext.external = new String[sc.items().size()];
                    int i = 0;
                    for (ScBase scLight : sc.items())
                    {
                        expContext.external[i] = (String) scLight.getValue();
                        lightCfg += "(" + expContext.external[i] + ")";
                        i++;
                    }
                    di.setProperty("external-lights", lightCfg);
                    break;
                }

                case "measuring_lights":
                case "measuring-lights":
                {
                    String lightCfg = "";
                    int i = 0;
                    expContext.measuring = new String[sc.items().size()];
                    for (ScBase scLight : sc.items())
                    {
                        expContext.measuring[i] = capitalizeFirst((String) scLight.getValue());
                        lightCfg += "(" + expContext.measuring[i] + ")";
                        i++;
                    }
                    di.setProperty("measuring-lights", lightCfg);
                    break;
                }
                case "ods":
                {
                    String odCfg = "";
                    int i = 0;
                    expContext.ods = new int[sc.items().size()];
                    for (ScBase scOd : sc.items())
                    {
                        // Each OD entry must be numeric, and any fractional part is dropped.
                        // Wavelengths 680 and 735 give the property text 680 735.
                        expContext.ods[i] = ((Number) scOd.getValue()).intValue();;
                        odCfg += expContext.ods[i] +" ";
                        i++;
                    }
                    di.setProperty(sc.getName(), odCfg.trim());
                    break;
                }

                // Both PWM variants write the same property, so whichever comes later in the file
                // wins.
                case "pwm-stirrer":
                    di.setProperty("pwm-accessory", "stirrer"); break;

                case "pwm-pump":
                    di.setProperty("pwm-accessory", "PWM pump"); break;

                default:
                    di.setProperty(sc.getName(), sc.first().getValue());
            }
        }

        // default OD sensors when the info file lists none
        if (expContext.ods == null)
            expContext.ods = new int[] { 680, 735 };
        exp.devicesInfo.put(di.getId(), di);

        // The group reuses the device name, falling back to <unnamed> when it is empty. Its key is
        // group- followed by the device key.
        exp.groupInfo.type = "N/A";
        exp.groupInfo.name = di.name;
        if(exp.groupInfo.name.isEmpty())
            exp.groupInfo.name = "<unnamed>";
        exp.groupInfo.key = "group-" + di.getKey();


        // Unknown keys in experiment-info are ignored, and an empty experiment name becomes
        // <unnamed>.
        ScBase expInfo = scRoot.getByName("experiment-info");
        Boolean stirring = null;
        for (ScBase sc : expInfo.items())
        {
            switch(sc.getName())
            {
                case "experiment-name":
                    exp.editableInfo.name = (String)sc.first().getValue();
                    if(exp.editableInfo.name.isEmpty())
                        exp.editableInfo.name = "<unnamed>";
                    break;
                case "organism":
                    exp.editableInfo.organism = (String)sc.first().getValue();
                    break;
                case "medium":
                    exp.editableInfo.medium = (String)sc.first().getValue();
                    break;
                case "gassing":
                    exp.editableInfo.gassing = (String)sc.first().getValue();
                    break;
                case "inoculum":
                    exp.editableInfo.inoculum = (String)sc.first().getValue();
                    break;
                case "notes":
                    String notes = (String) sc.first().getValue();
                    // Line breaks and tabs are stored in the file as the two-character escapes
                    // backslash-n and backslash-t, and are turned back into real characters here.
                    // A notes entry replaces any earlier notes text.
                    notes = notes.replace("\\n", "\n");
                    notes = notes.replace("\\t", "\t");
                    exp.editableInfo.notes = notes;
                    break;
                case "stirring":
                    // The value must be a Boolean node, or the cast fails.
                    stirring = (Boolean) sc.first().getValue();
                    break;
            }
        }

        // Stirring is kept only as text. Stirring ON or Stirring OFF is appended after a blank
        // line, or stands alone when the notes are empty.
        if(stirring != null)
        {
            if(!exp.editableInfo.notes.isEmpty())
                exp.editableInfo.notes += "\n\n";
            exp.editableInfo.notes += stirring ? "Stirring ON" : "Stirring OFF";
        }

        return expContext;
    }

    /**
     * Upper-cases only the first character, so red becomes Red and LED 1 stays as it is. An empty
     * string throws StringIndexOutOfBoundsException.
     */
    private String capitalizeFirst(String value)
    {
        return Character.toUpperCase(value.charAt(0)) + value.substring(1);
    }

    /**
     * A new SimpleDateFormat is built on each call. It expects year/month/day and then 24-hour
     * time, and text whose start cannot be parsed throws ParseException.
     */
    private long parseTime(String value) throws ParseException
    {
        SimpleDateFormat df = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
        Date date = df.parse(value);
        return date.getTime();
    }

    /**
     * Reads only the first line of the termination file. A missing or one-character line logs a
     * warning and leaves exp.termination untouched. crash, internal-error and disconnected are all
     * stored as interrupted; any other text is stored verbatim, e.g. a line reading stopped stays
     * stopped.
     */
    private void parseTermination(File termFile, Experiment exp)
            throws IOException
    {
        try(BufferedReader importReader = new BufferedReader(new FileReader(termFile)))
        {
            String line = importReader.readLine();
            if(line == null || line.length() <= 1)
            {
                logger.warning("No termination info in " + termFile.getAbsolutePath());
                return;
            }
            else
            {
                // normalize strings
                String termStr;
                switch(line)
                {
                    case "crash":
                    case "internal-error":
                    case "disconnected":
                        termStr = "interrupted";
                        break;
                    default:
                        termStr = line;
                }

                exp.termination = termStr;
            }
        }
    }

    /**
     * Last value written for one accessory key and the tenth at which it was written. NaN marks a
     * missing value and prints as <null>.
     */
    static class LastVal
    {
        int timeTenths;
        double val;

        LastVal(int timeTenths, double val)
        {
            this.timeTenths = timeTenths;
            this.val = val;
        }

        @Override
        public String toString()
        {
            return "[" + (Double.isNaN(val) ? "<null>" : Double.toString(val)) + ", t=" + timeTenths + "]";
        }
    }

    /**
     * Streams the data file into the batch with auto-commit off, flushing whenever more than 1000
     * rows are pending. One line can add many rows, so a flush may hold more, e.g. 995 pending
     * plus a line of 12 flushes 1007. The finally block commits and restores auto-commit even when
     * reading or inserting fails, so rows flushed before a failure are kept.
     */
    private int parseData(Connection conn, PreparedStatement st, File data, Experiment exp)
            throws IOException, SQLException
    {
        maxTimeTenths = 0;
        Map<String, LastVal> lastVals = new HashMap<>();

        conn.setAutoCommit(false);

        try(BufferedReader importReader = new BufferedReader(new FileReader(data)))
        {
            int batchCount = 0;
            String line;
            while((line = importReader.readLine()) != null)
            {
                batchCount += parseLine(conn, st, exp, line, lastVals);

                if(batchCount > 1000)
                {
                    st.executeBatch();
                    st.clearBatch();
                    batchCount = 0;
                }
            }

            // commit last bundle of data
            if(batchCount > 0)
            {
                st.executeBatch();
                st.clearBatch();
                batchCount = 0;
            }

            // submit last (unseen) values of accessories at time = maxTimeTenths + 1
            // this is done to fill the last remaining points of graphs
            for(Map.Entry<String, LastVal> accEntry : lastVals.entrySet())
            {
                // Every key seen gets its last value repeated one tenth after the latest sample,
                // so each series reaches the end of the timeline. lastVals is passed as null, so
                // these rows are not shifted in time and the map stays as it is.
                batchCount += addData(conn, st, exp.getId(), accEntry.getKey(), maxTimeTenths + 1, accEntry.getValue().val, null, null);
            }

            if(batchCount > 0)
            {
                st.executeBatch();
                st.clearBatch();
            }
        }
        finally
        {
            conn.commit();
            conn.setAutoCommit(true);
        }

        // The duration in whole seconds covers the last sample: a last line at 3600 s gives 36000
        // tenths and 3601 s. An empty file gives 1.
        return maxTimeTenths / 10 + 1;
    }

    /**
     * Registers every accessory the data may refer to, first in the experiment and then in the
     * database under the experiment id. Temperature, probe and gas-analyser accessories are always
     * added; light and OD accessories follow the lists from the info file. All inserts run in one
     * transaction that is committed in the finally block.
     */
    private void addAccessories(Connection conn, ExpAccInfo expAccInfo, Experiment exp)
            throws SQLException
    {
        // gLines goes to most regulators and gLinesVisible to most sensors in the same argument
        // slot. Measuring lights get 0 there and QY gets 3.
        int gLines = 1;
        int gLinesVisible = 4097;

        String key;

        // The two thermo accessories are added to the experiment before auto-commit is switched
        // off. They reach the database with the rest in the loop at the end.
        key = AccessoryBase.buildKey(ThermoSubSystemCommon_KEY, "thermo-reg");
        exp.addAccessory(new ExpAccessory(key, "Target temperature", "°C", "0.##", Color.ORANGE.darker(),
                gLines, 0, EAccessoryType.REGULATOR));

        key = AccessoryBase.buildKey(ThermoSubSystemCommon_KEY, "temperature");
        exp.addAccessory(new ExpAccessory(key, "Current temperature", "°C", "0.##", Color.ORANGE,
                gLinesVisible, 0, EAccessoryType.SENSOR));

        conn.setAutoCommit(false);

        try
        {
            if(expAccInfo.actinic != null)
            {
                for(String lightName : expAccInfo.actinic)
                {
                    key = AccessoryBase.buildKey("actinic-lights", "light-" + lightName);
                    exp.addAccessory(new ExpAccessory(key, "Actinic light "+ lightName, "µE", "0.##", Lights.getColor(lightName),
                            gLines, 0, EAccessoryType.REGULATOR));
                }

                // The sum accessory has the key light-total under actinic-lights, and parseLine
                // fills it with the total of the lights' last values.
                ArtificialAccessoryBase sum = new ArtificialAccessoryBase(
                        "light-total", "actinic-lights", "∑ Actinic lights", Color.BLACK,
                        "µE", "0.##", 0, Double.NaN, EAccessoryType.OTHER);

                exp.addAccessory(new ExpAccessory(sum));
            }

            if(expAccInfo.external != null)
            {
                for(String lightName : expAccInfo.external)
                {
                    // External lights use the ext-lights group and a # label. parseLine adds any
                    // light that appears only in the data file.
                    key = AccessoryBase.buildKey("ext-lights", "light-" + lightName);
                    exp.addAccessory(new ExpAccessory(key, "External light #"+ lightName, "%", "0.##", Lights.getColor(lightName),
                            gLines, 0, EAccessoryType.REGULATOR));
                }
            }

            if(expAccInfo.measuring != null)
            {
                for(String lightName : expAccInfo.measuring)
                {
                    // Each measuring light yields four accessories: the light itself and its Ft,
                    // Fm and QY readings, with colours derived from the light's colour.
                    key = AccessoryBase.buildKey(FlmSubSystemCommon_KEY, "light-" + lightName);
                    ExpAccessory ml = new ExpAccessory(key, "Flash light " + lightName, "_", "0.#",
                            Lights.getColor(lightName), 0, 0, EAccessoryType.REGULATOR);
                    exp.addAccessory(ml);

                    key = AccessoryBase.buildKey(FlmSubSystemCommon_KEY, "ft-" + lightName);
                    ExpAccessory ft = new ExpAccessory(key, "Ft " + lightName, "_flm", "0",
                            Lights.getColor(lightName), gLinesVisible, 0, EAccessoryType.EXTRA_SENSOR);
                    exp.addAccessory(ft);

                    key = AccessoryBase.buildKey(FlmSubSystemCommon_KEY, "fm-" + lightName);
                    ExpAccessory fm = new ExpAccessory(key, "Fm " + lightName, "_flm", "0",
                            Lights.getColor(lightName).brighter(), gLines, 0, EAccessoryType.EXTRA_SENSOR);
                    exp.addAccessory(fm);

                    key = AccessoryBase.buildKey(FlmSubSystemCommon_KEY, "qy-" + lightName);
                    ExpAccessory qy = new ExpAccessory(key, "QY " + lightName, "_flm_qy", "0.###",
                            Lights.getColor(lightName).darker(), 3, 0, EAccessoryType.EXTRA_SENSOR);
                    exp.addAccessory(qy);
                }
            }

            if(expAccInfo.ods != null)
            {
                List<ExpAccessory> odSensors = new ArrayList<>(expAccInfo.ods.length);
                for(int odWave : expAccInfo.ods)
                {
                    key = AccessoryBase.buildKey(OdSensorsSubSystem_KEY, "od-"+ odWave);
                    // OD sensors are keyed od- plus the wavelength, e.g. od-680. This is the same
                    // lower-cased key parseLine builds from the data file.
                    ExpAccessory odAcc = new ExpAccessory(key, "OD-"+ odWave, "_od", "#.000",
                            WaveLength.wvColor(odWave, 1.0f), gLinesVisible, 0, EAccessoryType.EXTRA_SENSOR);
                    odSensors.add(odAcc);
                    exp.addAccessory(odAcc);
                }

                // Quotient and delta are built only from the first two wavelengths in the list,
                // and only when their config flags allow; both flags default to true. With 680 and
                // 735, the quotient's unit is _div_ followed by the first sensor's unit.
                if(odSensors.size() >= 2)
                {
                    ConfigSession cfg = ConfigSession.getInstance();
                    String deltaKey = "od-sensors.use-od-delta";
                    boolean useDelta = cfg.getBoolProperty(deltaKey, true);
                    String quotientKey = "od-sensors.use-od-quotient";
                    boolean useQuotient = cfg.getBoolProperty(quotientKey, true);

                    if(useQuotient)
                    {
                        String label = QuotientAccessory.createLabel(odSensors.get(0), odSensors.get(1));
                        ArtificialAccessoryBase odQuotient = new ArtificialAccessoryBase(OdSensorBase_QUOTIENT_ACCESSORY_KEY,
                                OdSensorsSubSystem_KEY, label, Color.BLACK,
                                OdSensor_QUOTIENT_UNIT_PEFIX + odSensors.get(0).getUnit(),
                                odSensors.get(0).getFmtString(),
                                -OdSensor_MAX_QUOTIENT, OdSensor_MAX_QUOTIENT, EAccessoryType.OTHER);
                        exp.addAccessory(new ExpAccessory(odQuotient));
                    }
                    if (useDelta)
                    {
                        String label = DeltaAccessory.createLabel(odSensors.get(0), odSensors.get(1));
                        ArtificialAccessoryBase odDelta = new ArtificialAccessoryBase(OdSensorBase_DELTA_ACCESSORY_KEY,
                                OdSensorsSubSystem_KEY, label, Color.BLACK,
                                odSensors.get(0).getUnit(),
                                odSensors.get(0).getFmtString(),
                                Double.NaN, Double.NaN, EAccessoryType.OTHER);

                        exp.addAccessory(new ExpAccessory(odDelta));
                    }
                }
            }

            // Probe and gas-analyser accessories are registered whether or not the data contains
            // them.
            key = AccessoryBase.buildKey(ProbesSubSystem_KEY, "ph");
            exp.addAccessory(new ExpAccessory(key, "pH", "_ph", "0.##", Color.GREEN,
                    gLinesVisible, 0, EAccessoryType.SENSOR));

            key = AccessoryBase.buildKey(ProbesSubSystem_KEY, "o2");
            exp.addAccessory(new ExpAccessory(key, "O₂ dissolved", "%", "0.##", new Color(20, 150, 200),
                    gLinesVisible, 0, EAccessoryType.SENSOR));

            key = AccessoryBase.buildKey(ProbesSubSystem_KEY, "h2");
            exp.addAccessory(new ExpAccessory(key, "H₂ dissolved", "%", "0.##", new Color(50, 100, 255),
                    gLinesVisible, 0, EAccessoryType.SENSOR));

            key = AccessoryBase.buildKey(ProbesSubSystem_KEY, "co2-medium");
            exp.addAccessory(new ExpAccessory(key, "CO₂ dissolved", "\u00b5mol/l", "0.#", Color.GRAY,
                    gLinesVisible, 0, EAccessoryType.SENSOR));

            key = AccessoryBase.buildKey(GasAnalyserSubSystemCommon_KEY, "co2-air");
            exp.addAccessory(new ExpAccessory(key, "GA CO₂ air", "ppm", "0", new Color(160, 160, 160),
                    gLinesVisible, 0, EAccessoryType.SENSOR));


            // Add these accessories into database
            for(IAccessory acc : exp.accessories(false))
                db.addAccessory(conn, acc, exp.getId(), -1);
        }
        finally
        {
            // Commits whatever was inserted, both on success and before an exception propagates.
            conn.commit();
            conn.setAutoCommit(true);
        }
    }

    /**
     * Parses one data line with the same grammar and adds one row per recognised value. It returns
     * how many rows it added to the batch. The first child of the root carries the sample time in
     * seconds, e.g. 125 becomes 1250 tenths. The controls, light-unspecific and light-specific
     * sections are each optional.
     */
    private int parseLine(Connection conn, PreparedStatement st, Experiment exp, String line,
                          Map<String, LastVal> lastVals)
            throws IOException, SQLException
    {
        CharStream inputStream = new ANTLRInputStream(new StringReader(line));
        OldExperimentLexer lexer = new OldExperimentLexer(inputStream);
        lexer.removeErrorListeners();
        OldExperimentParser parser = new OldExperimentParser(new CommonTokenStream(lexer));
        parser.root();
        ScBase scRoot = parser.getScRoot();

        int expId = exp.getId();

        ScBase scTime = scRoot.first();
        int dTimeSec = ((Number) scTime.first().getValue()).intValue();
        int timeTenths = dTimeSec * 10;
        maxTimeTenths = Math.max(maxTimeTenths, timeTenths);

        int count = 0; // returned value - number of addBatched() calls to st

        ScBase controls = scRoot.getByName("controls");
        if(controls != null)
        {
            // TODO: check for unexpected subitems inside subitems (and report them if found)

            // add layered actinic lights, eventually, add their sum
            ScBase scActinic = controls.getByName("actinic-lights");
            if(scActinic != null)
            {
                for(ScBase scLight : scActinic.items())
                {
                    // Names are capitalized to match the keys addAccessories built from the info
                    // file.
                    String key = AccessoryBase.buildKey("actinic-lights", "light-" + capitalizeFirst(scLight.getName()));
                    count += addOldAccessoryRecord(conn, st, expId, key, timeTenths, scLight, lastVals);
                }

                // sum, use last values
                double sum = 0.0;
                // The total uses the last known value of every actinic light seen so far, not only
                // those in this line, and skips NaN. light-total is excluded because its own rows
                // are stored in the same map. With Red at 100 and White at 50 from earlier lines,
                // the sum is 150.
                for(Map.Entry<String, LastVal> accEntry : lastVals.entrySet())
                {
                    if(accEntry.getKey().startsWith("actinic-lights") && !accEntry.getKey().endsWith("light-total"))
                    {
                        double val = accEntry.getValue().val;
                        if(!Double.isNaN(val))
                            sum += val;
                    }
                }

                String sumKey = AccessoryBase.buildKey("actinic-lights", "light-" + "total");
                // The sum is written even when every light value is missing, and is 0 then.
                count += addData(conn, st, expId, sumKey, timeTenths, sum, null, lastVals);
            }

            // add external lights group + all its items
            ScBase scExternal = controls.getByName("external-lights");
            if(scExternal != null)
            {
                for(ScBase scLight : scExternal.items())
                {
                    String lightName = scLight.getName();
                    String key = AccessoryBase.buildKey("ext-lights", "light-" + lightName);
                    // A light absent from the info file is created and inserted on first sight, so
                    // later lines find it registered.
                    if(exp.getAccessory(key) == null)
                    {
                        ExpAccessory acc = new ExpAccessory(key, "External light #" + lightName, "%",
                                "0.##", Lights.getColor(lightName), 1, 0, EAccessoryType.REGULATOR);
                        exp.addAccessory(acc);
                        db.addAccessory(conn, acc, exp.getId(), -1);
                    }
                    count += addOldAccessoryRecord(conn, st, expId, key, timeTenths, scLight, lastVals);
                }
            }

            // add target temperature
            ScBase targetTemp = controls.getByName("temperature");
            // A missing temperature control gives a null node, which addOldAccessoryRecord
            // ignores.
            String thermoRegKey = AccessoryBase.buildKey(ThermoSubSystemCommon_KEY, "thermo-reg");
            count += addOldAccessoryRecord(conn, st, expId, thermoRegKey, timeTenths, targetTemp, lastVals);
        }

        // od1 and od2 stay 0 unless this line holds a numeric reading. The quotient and delta
        // below are written only when both readings are positive in the same line.
        double od1 = 0.0, od2 = 0.0;
        ScBase unspec = scRoot.getByName("light-unspecific");
        if (unspec != null)
        {
            for(ScBase scAcc : unspec.items())
            {
                // Keys are lower-cased before matching, so OD-680 and od-680 map alike. Keys not
                // listed get no row.
                String oldKey = scAcc.getName().toLowerCase();
                String newKey = null;
                switch(oldKey)
                {
                    // TODO: OD 420
                    case "od-680":
                        // od-680 is the first operand of the quotient and delta; od-720 and od-735
                        // supply the second.
                        newKey = AccessoryBase.buildKey(OdSensorsSubSystem_KEY, oldKey);
                        // save value for calculation of quotient
                        Object val = scAcc.first().getValue();
                        if(val instanceof Number)
                            od1 = ((Number)val).doubleValue();
                        break;

                    case "od-720":
                    case "od-735":
                        newKey = AccessoryBase.buildKey(OdSensorsSubSystem_KEY, oldKey);

                        val = scAcc.first().getValue();
                        if(val instanceof Number)
                            od2 = ((Number)val).doubleValue();

                        break;

                    case "temperature":
                        newKey = AccessoryBase.buildKey(ThermoSubSystemCommon_KEY, oldKey); break;

                    case "ph":
                        newKey = AccessoryBase.buildKey(ProbesSubSystem_KEY, oldKey); break;

                    case "co2-medium":
                        newKey = AccessoryBase.buildKey(ProbesSubSystem_KEY, oldKey); break;

                    case "co2-air":
                        newKey = AccessoryBase.buildKey(GasAnalyserSubSystemCommon_KEY, oldKey); break;

                    case "o2":
                        newKey = AccessoryBase.buildKey(ProbesSubSystem_KEY, oldKey); break;

                    case "h2":
                        newKey = AccessoryBase.buildKey(ProbesSubSystem_KEY, oldKey ); break;
                }

                if(newKey != null)
                    count += addOldAccessoryRecord(conn, st, expId, newKey, timeTenths, scAcc, lastVals);
            }

            //  OD 1 vs OD 2  = quotient
            String odQuotientKey = AccessoryBase.buildKey(OdSensorsSubSystem_KEY, OdSensorBase_QUOTIENT_ACCESSORY_KEY);
            IAccessory odQuotient = exp.getAccessory(odQuotientKey);
            // With od1 0.8 and od2 0.4, the quotient 2.0 is stored. With od1 1.0 and od2 0.1, it
            // is 10, above the limit of 8, so NaN is stored with the text Overflow.
            if(odQuotient != null && od1 > 0 && od2 > 0)
            {
                double quot = od1 / od2;
                if(Math.abs(quot) <= OdSensor_MAX_QUOTIENT)
                    count += addData(conn, st, expId, odQuotientKey, timeTenths, quot, null, lastVals);
                else
                    count += addData(conn, st, expId, odQuotientKey, timeTenths, Double.NaN, "Overflow", lastVals);
            }

            //  OD 1 - OD 2  = delta
            String odDeltaKey = AccessoryBase.buildKey(OdSensorsSubSystem_KEY, OdSensorBase_DELTA_ACCESSORY_KEY);
            IAccessory odDelta = exp.getAccessory(odDeltaKey);
            // Delta is od1 minus od2, e.g. 0.8 and 0.4 give 0.4. It is written only when the delta
            // accessory was registered.
            if (odDelta != null && od1 > 0 && od2 > 0)
                count += addData(conn, st, expId, odDeltaKey, timeTenths, od1 - od2, null, lastVals);
        }

        // get measuring lights
        ScBase spec = scRoot.getByName("light-specific");
        if(spec != null)
        {
            for(ScBase scMeasuring : spec.items())
            {
                // The measuring light name is capitalized to match the FLM keys from
                // addAccessories. Each child names one reading.
                String lightName = capitalizeFirst(scMeasuring.getName());
                for(ScBase scAcc : scMeasuring.items())
                {
                    // convert light-specific accessories: "LED 1" : {"Ft": 123, "Fm": 456, "QY": 0.7}
                    String accKey = null;
                    switch(scAcc.getName())
                    {
                        case "Ft":
                            accKey = AccessoryBase.buildKey(FlmSubSystemCommon_KEY, "ft-" + lightName);
                            break;
                        case "Fm":
                            accKey = AccessoryBase.buildKey(FlmSubSystemCommon_KEY, "fm-" + lightName);
                            break;
                        case "QY":
                            accKey = AccessoryBase.buildKey(FlmSubSystemCommon_KEY, "qy-" + lightName);
                            break;
                        default:
                            // Items other than Ft, Fm and QY are only logged.
                            logger.warning("Import old experiment: unexpected light-specific item: " + scAcc.toString());
                    }

                    if(accKey != null)
                        count += addOldAccessoryRecord(conn, st, expId, accKey, timeTenths, scAcc, lastVals);
                }
            }
        }

        return count;
    }

    /**
     * Fills one row of the insert and adds it to the batch. The parameter positions (experiment,
     * accessory, time, value, info) must match the column order of the statement prepared in
     * importExperiment. An unknown key logs an error and returns 0; otherwise it returns 1.
     */
    private int addData(Connection conn, PreparedStatement st, int expId, String accKey, int timeTenths, double value,
                         String info, Map<String, LastVal> lastVals)
            throws SQLException
    {
        // The accessory id is looked up through the database helper for each row, which is why
        // accessories must be inserted before any data.
        int accId = db.getAccessoryId(conn, expId, accKey);
        if(accId < 0)
        {
            logger.severe("Old Import expId="+expId +" : cannot find accessory " + accKey);
            return 0;
        }

        st.setInt(1, expId);
        st.setInt(2, accId);
        // NaN is stored as SQL NULL.
        st.setObject(4, Double.isNaN(value) ? null : value);

        // When a key already has a row at exactly this tenth, the new row moves one tenth later,
        // e.g. a second value at 1250 is stored at 1251. The map then records the shifted time and
        // the new value, NaN included.
        if(lastVals != null)
        {
            LastVal last = lastVals.get(accKey);
            if(last == null)
            {
                last = new LastVal(timeTenths, value);
                lastVals.put(accKey, last);
            }
            else if(last.timeTenths == timeTenths)
                ++timeTenths;

            last.timeTenths = timeTenths;
            last.val = value;
        }

        st.setInt(3, timeTenths);
        // Without info the column is NULL; otherwise the text passes through checkLimit with 80
        // before it is stored.
        if(info == null)
            st.setObject(5, null);
        else
            st.setString(5, DatabaseSupport.checkLimit(info, 80));
        st.addBatch();

        // return number of addBatch() calls
        return 1;
    }

    /**
     * Converts the first value of a node into a row. null becomes NaN, a number becomes its
     * double, true becomes 1.0 and false becomes NaN, and a string becomes NaN with the string
     * kept as info text. Any other type, or a null node, adds nothing; the return value is the
     * number of rows added, 0 or 1.
     */
    private int addOldAccessoryRecord(Connection conn, PreparedStatement st, int expId,
                                  String accKey, int timeTenths, ScBase scAcc, Map<String, LastVal> lastVals)
            throws SQLException
    {
        int count = 0;

        if(scAcc == null)
            return count;

        Object val = scAcc.first().getValue();
        if(val == null || (val instanceof Number))
        {
            double value = (val == null) ? Double.NaN : ((Number) val).doubleValue();
            count += addData(conn, st, expId, accKey, timeTenths, value, null, lastVals);
        }
        else
        {
            if(val instanceof Boolean)
            {
                double num = ((Boolean) val) ? 1.0 : Double.NaN;
                count += addData(conn, st, expId, accKey, timeTenths, num, null, lastVals);
            }
            else  if(val instanceof String)
            {
                String info = (String) val;
                count += addData(conn, st, expId, accKey, timeTenths, Double.NaN, info, lastVals);
            }
        }

        return count;
    }
}
