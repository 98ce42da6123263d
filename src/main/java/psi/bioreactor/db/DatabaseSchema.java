/*
 * Builds, upgrades and shuts down the application's database schema, using the connection, URL and
 * credentials held by the inherited base class. createSchema can drop the old objects first. It
 * then creates the tables with parents before children, wires their foreign keys, and adds views
 * and indexes on top. create() runs that build and then records a Flyway baseline, so later
 * migrate() runs apply only scripts newer than that baseline. migrateSchema, baseline and repair
 * each build their own Flyway instance against the same URL, credentials and history table.
 * doAction maps a command-line verb to one of these steps, and subclasses supply the data source,
 * SQL builder, session settings and server start.
 */
package psi.bioreactor.db;

import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.flywaydb.core.Flyway;
import org.flywaydb.core.api.FlywayException;
import org.flywaydb.core.internal.dbsupport.FlywaySqlScriptException;

import psi.bioreactor.core.authentication.Authentication;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.watchdog.WatchDogEventType;

public abstract class DatabaseSchema extends DatabaseCore {

    private static final Logger logger = Logger.getLogger(DatabaseSchema.class.getName());

    /**
     * create() passes this version to baseline, so Flyway treats every migration up to version 24
     * as already applied to a freshly built schema.
     */
    private static final String BASELINE_VERSION = "24";
    private static final String BASELINE_DESCRIPTION = "Generated24";
    /**
     * migrateSchema, baseline and repair all set this same history table, so they read and write
     * one shared migration history.
     */
    private static final String TAB_SCHEMA_VERSION = "SCHEMA_TABLE";

    /**
     * With del true a deleted parent row removes the child rows; with false the child's reference
     * is set to NULL instead. For example, createFK("exp_id", "exp_table", "exp_id", true) gives
     * "FOREIGN KEY (exp_id) REFERENCES exp_table(exp_id) ON DELETE CASCADE". The clause has no
     * CONSTRAINT prefix, so callers prepend createFKName.
     */
    private static String createFK(String origCol, String tgtTab, String tgtCol, boolean del) {
        return "FOREIGN KEY ("+ origCol +") REFERENCES "+ tgtTab +"("+ tgtCol +") ON DELETE "+ (del ? "CASCADE" : "SET NULL");
    }

    private static String createFKName(String tabName, String colName) {
        // For ("exp_table", "started_by") this yields "CONSTRAINT exp_table_started_by_fk ". The
        // trailing space keeps the clause valid SQL once the createFK text is appended directly.
        return "CONSTRAINT " + tabName+"_"+colName + "_fk ";
    }

    /**
     * createSchema calls this before any drop or create, so per-engine session settings apply to
     * the whole build.
     */
    protected abstract void extraSchemaInit() throws SQLException;

    /**
     * The _DEL_ clauses cascade a parent delete to its children. The _NULL_ clauses only clear the
     * reference, so deleting a user or protocol keeps the rows that pointed at it.
     */
    private static final String ACC_ID_DEL_FK = createFK("acc_id", "exp_acc_table", "acc_id", true);
    private static final String EXP_ID_DEL_FK = createFK("exp_id", "exp_table", "exp_id", true);
    private static final String PROTO_ID_DEL_FK = createFK("proto_id", "proto_table", "proto_id", true);
    private static final String PROTO_ID_NULL_FK = createFK("proto_id", "proto_table", "proto_id", false);
    private static final String STARTED_BY_NULL_FK = createFK("started_by", "user_table", "user_id", false);
    private static final String STOPPED_BY_NULL_FK = createFK("stopped_by", "user_table", "user_id", false);
    private static final String USER_ID_NULL_FK = createFK("user_id", "user_table", "user_id", false);
    private static final String CALIB_ID_DEL_FK = createFK("calib_id", "calib_table", "calib_id", true);

    protected final boolean compactDB = true;

    /**
     * Any level above 1 selects SHUTDOWN DEFRAG, while 0, 1 and negatives select SHUTDOWN COMPACT.
     * Both are H2 commands that close the database itself, so the caller only closes the
     * connection afterwards.
     */
    protected void doShutdown(int level) throws SQLException {
        try (Statement st = connection.createStatement()) {
            logger.info("Shutting down the DB level="+level);
            if (level > 1) {
                st.execute("SHUTDOWN DEFRAG");
            }
            else {
                st.execute("SHUTDOWN COMPACT");
            }
            logger.info("Shutting down the DB finished");
        }
    }

    protected void dropTable(String tableName) throws SQLException {
        // No IF EXISTS: dropping a table that is absent throws, and the error is logged and
        // rethrown to the caller.
        String sql = "DROP TABLE " + tableName;
        try {
            executeUpdate(connection, sql);
        }
        catch (SQLException e) {
            logger.log(Level.SEVERE, "Drop table", e);
            throw e;
        }
    }

    private void createView(String viewName, String select) throws SQLException {
        String catalog = connection.getCatalog();
        try {

            // Metadata is searched in the current catalog across all schemas. An existing view is
            // left unchanged rather than replaced.
            try (ResultSet set = connection.getMetaData().getTables(catalog, null, viewName, new String[] {"VIEW"} )) {
                if (!set.next()) {
                    String sql = "CREATE VIEW IF NOT EXISTS " + viewName + " AS " + select;
                    executeUpdate(connection, sql);
                }
            }
        }
        catch (SQLException e) {
            logger.severe("Error creating table " + viewName + ": " + e.toString());
            throw e;
        }
    }

    private void dropView(String viewName) throws SQLException {
        // No IF EXISTS: a missing view makes this throw, which stops createSchema(false) at that
        // point.
        String sql = "DROP VIEW " + viewName;
        try {
            executeUpdate(connection, sql);
        }
        catch (SQLException e) {
            logger.log(Level.SEVERE, "Drop view", e);
            throw e;
        }
    }

    /**
     * The table's column definitions come in the map's iteration order, followed by any constraint
     * clauses. An insertion-ordered map therefore fixes the column order in the generated CREATE
     * TABLE.
     */
    protected void createTable(String tableName, Map<String, String> columns, String... constraints) throws SQLException {
        logger.fine("DB: checking DB table " + tableName);
        logger.finest("DB: creating table...");
        SqlBuilder bld = createSqlBuilder();
        // The values are copied into a new list so that appending constraints never changes the
        // shared static column map.
        List<String> allCols = new ArrayList<>(columns.values());
        // A call with no constraints passes an empty array. The null check only matters when a
        // caller passes an explicit null.
        if (constraints != null) {
            allCols.addAll(Arrays.asList(constraints));
        }
        bld
            .createTable(tableName, true)
            .columns(allCols);

        executeUpdate(connection, bld.toString());
    }

    private void createIndex(String name, String tableName, String... columns) throws SQLException {
        SqlBuilder bld = createSqlBuilder();
        bld
            .createIndex(name, tableName, true)
            .columns(columns);
        try {
            executeUpdate(connection, bld.toString());
        }
        catch (SQLException e) {
            // The failure is logged at INFO level but still rethrown, so one failed index aborts
            // the rest of createSchema.
            logger.info("Error creating index " + name + ": " + e.toString());
            throw e;
        }
    }

    private void dropIndex(String name) throws SQLException {
        String sql = "DROP INDEX " + name;
        executeUpdate(connection, sql);
    }
    /**
     * Password, email, role and notify become the SQL literal NULL when null; otherwise they are
     * wrapped in single quotes. Enums are stored by constant name, so Role.ADMIN is written as
     * 'ADMIN'. Login and name go through the builder's quote method instead.
     */
    private String createUserInsertSql(String loginP, String pwdP, String nameP, String emailP, Role role, WatchDogEventType notify) {
        String userPwdStr;
        if (pwdP == null) {
            userPwdStr = "NULL";
        }
        else {
            userPwdStr = "'" + pwdP + "'";
        }
        String emailStr;
        if (emailP == null) {
            emailStr = "NULL";
        }
        else {
            emailStr = "'" + emailP + "'";
        }
        String roleStr;
        if (role == null) {
            roleStr = "NULL";
        }
        else {
            roleStr = "'" + role.name() + "'";
        }
        String notifyStr;
        if (notify == null) {
            notifyStr = "NULL";
        }
        else {
            notifyStr = "'" + notify.name() + "'";
        }
        SqlBuilder bld = createSqlBuilder();
        bld
            .insertInto("user_table")
                .columns("login", "pwd", "name", "email", "role", "notify")
                .values(bld.quote(loginP), userPwdStr, bld.quote(nameP), emailStr, roleStr, notifyStr);
        return bld.toString();
    }

    private void createUsersTable() throws SQLException {
        createTable("user_table", USER_COLUMNS);
        // The default accounts are inserted only into an empty table. A rerun with recover true
        // therefore keeps existing users and does not insert the seven rows a second time.
        if (!isTableEmpty("user_table")) {
            return;
        }
        executeUpdate(connection, createUserInsertSql("system", null, "System", null, null, null));
        executeUpdate(connection, createUserInsertSql("bio-reactor", "reactor", "Unknown", null, Role.WRITER, WatchDogEventType.WARNING));
        executeUpdate(connection, createUserInsertSql("admin", "admin", "Administrator", null, Role.ADMIN, WatchDogEventType.INFO));
        executeUpdate(connection, createUserInsertSql(Authentication.SHUTDOWN_USER_LOGIN, Authentication.SHUTDOWN_USER_PWD, "Shutdown", null, Role.ADMIN, WatchDogEventType.NONE));
        executeUpdate(connection, createUserInsertSql("guest", "guest", "Guest", null, Role.READER, WatchDogEventType.NONE));
        executeUpdate(connection, createUserInsertSql("dev", "psidev", "Devel", null, Role.DEVELOPER, WatchDogEventType.NONE));
        executeUpdate(connection, createUserInsertSql("jd", "", "Sample Admin", "sample.admin@mail.example", Role.ADMIN, WatchDogEventType.INFO));
    }

    private boolean isTableEmpty(String tableName) throws SQLException {
        try (Statement st = connection.createStatement();
             ResultSet set = st.executeQuery("SELECT COUNT(*) FROM " + tableName)) {
            // Returns true only when the count row is read and equals 0. A result with no row
            // counts as not empty.
            return set.next() && set.getInt(1) == 0;
        }
    }

    private void createProtocolsTable() throws SQLException {
        createTable("proto_table", PROTO_COLUMNS);
    }

    /**
     * With recover false, everything is dropped from dependents up to parents, so no table is
     * dropped while a view or foreign key still uses it. Creation then runs in the reverse order,
     * because each FOREIGN KEY needs its target table to exist already. With recover true nothing
     * is dropped, and existing views are kept.
     */
    protected void createSchema(boolean recover) throws SQLException {
        logger.info("Creating DB schema...");

        extraSchemaInit();

        // Delete old tables and views
        if (!recover) {
            dropView("exp_data_view");
            dropView("exp_event_view");
            dropView("exp_proto_view");
            dropView("exp_view");
            dropTable("data_table");
            dropTable("event_table");
            dropTable("device_table");
            dropTable("exp_proto_table");
            dropTable("exp_acc_table");
            dropTable("exp_table");
            dropTable("calib_points_table");
            dropTable("calib_consts_table");
            dropTable("calib_table");
            dropTable("user_table");
            dropTable("proto_table");
        }

        // Create tables
        createUsersTable();
        createProtocolsTable();
        // The user and protocol references use SET NULL, so an experiment survives deleting
        // whoever started or stopped it, or its protocol.
        createTable("exp_table",
                EXP_COLUMNS,
                createFKName("exp_table", "started_by")+STARTED_BY_NULL_FK,
                createFKName("exp_table", "stopped_by")+STOPPED_BY_NULL_FK,
                createFKName("exp_table", "proto_id")+PROTO_ID_NULL_FK
                );
        // The unique constraint lets each experiment hold at most one row per key.
        createTable("exp_acc_table", EXP_ACC_COLUMNS,
                createFKName("exp_acc_table", "exp_id")+EXP_ID_DEL_FK,
                "CONSTRAINT uc_exp_acc_table__exp_id_key UNIQUE (exp_id,key)"
                );
        // Data rows cascade from both the experiment and its accessory row. Deleting an experiment
        // therefore removes its data directly, and also through its exp_acc_table rows.
        createTable("data_table",
                EXP_DATA_COLUMNS,
                createFKName("data_table", "exp_id")+EXP_ID_DEL_FK,
                createFKName("data_table", "acc_id")+ACC_ID_DEL_FK
                );
        createTable("event_table",
                EXP_EVENT_COLUMNS,
                createFKName("event_table", "exp_id")+EXP_ID_DEL_FK,
                createFKName("event_table", "user_id")+USER_ID_NULL_FK
                );
        createTable("device_table", DEVICE_COLUMNS,
                createFKName("device_table", "exp_id")+EXP_ID_DEL_FK
                );
        // A link table between experiments and protocols, cleared from either side by cascade.
        createTable("exp_proto_table", EXP_PROTO_COLUMNS,
                createFKName("exp_proto_table", "exp_id")+EXP_ID_DEL_FK,
                createFKName("exp_proto_table", "proto_id")+PROTO_ID_DEL_FK
                );
        // Calibration points and constants created below cascade from this table, while its user
        // reference is only nulled.
        createTable("calib_table",
                CALIB_COLUMNS,
                createFKName("calib_table", "user_id")+USER_ID_NULL_FK
                );
        createTable("calib_points_table",
                CALIB_POINTS_COLUMNS,
                createFKName("calib_points_table", "calib_id")+CALIB_ID_DEL_FK
                );
        createTable("calib_consts_table",
                CALIB_CONSTS_COLUMNS,
                createFKName("calib_consts_table", "calib_id")+CALIB_ID_DEL_FK
                );

        // Create views
        SqlBuilder bld = createSqlBuilder();
        // The inner join returns each data row with its key instead of acc_id. A data row whose
        // acc_id matches no exp_acc_table row is left out.
        bld
            .select(col("data_table", "exp_id"),
                    col("exp_acc_table", "key"),
                    col("data_table", "time"),
                    col("data_table", "value"))
            .from("data_table")
            .innerJoin("exp_acc_table")
            .on(col("data_table", "acc_id"), col("exp_acc_table", "acc_id"));
        createView("exp_data_view", bld.toString());

        bld = createSqlBuilder();
        // The left join keeps events with a null or unmatched user_id; their login and name come
        // back NULL.
        bld
            .select(col("event_table", "*"),
                    col("user_table", "login"),
                    col("user_table", "name"))
            .from("event_table")
            .leftJoin("user_table")
            .on(col("event_table", "user_id"), col("user_table", "user_id"))
                 ;
        createView("exp_event_view", bld.toString());

        bld = createSqlBuilder();
        // Rows start from proto_table, so a protocol with no experiment appears once with a NULL
        // exp_id. A protocol linked to three experiments appears three times.
        bld
                .select(col("proto_table", "*"),
                        col("exp_proto_table", "exp_id"))
                .from("proto_table")
                .leftJoin("exp_proto_table")
                .on(col("exp_proto_table", "proto_id"), col("proto_table", "proto_id"))
        ;
        createView("exp_proto_view", bld.toString());

        bld = createSqlBuilder();
        // Every experiment appears once, with proto_data NULL when it has no protocol.
        bld
                .select(col("exp_table", "*"),
                        col("proto_table", "proto_data"))
                .from("exp_table")
                .leftJoin("proto_table")
                .on(col("exp_table", "proto_id"), col("proto_table", "proto_id"))
        ;
        createView("exp_view", bld.toString());

        // Create indexes
        createIndex("data_table_EXP_ACC_TIME_INDEX", "data_table",
                "exp_id",
                "acc_id",
                "time");
        createIndex("exp_acc_table_exp_id_INDEX", "exp_acc_table",
                "exp_id");
        createIndex("exp_table_name_INDEX", "exp_table",
                "name");
        createIndex("exp_table_group_name_INDEX", "exp_table",
                "group_name");
        createIndex("exp_table_start_INDEX", "exp_table",
                "start");
        createIndex("exp_table_duration_INDEX", "exp_table",
                "duration");
        createIndex("device_table_EXP_DEV_INDEX", "device_table",
                "exp_id",
                "dev_id");

        createIndex("event_table_EXP_INDEX", "event_table",
                "exp_id");

        logger.info("Creating DB schema done");
    }

    /**
     * Flyway applies any pending scripts found under the "migrations" location, with an empty
     * placeholder map, and records them in the shared history table.
     */
    protected void migrateSchema() {
        logger.info("DB schema migration: starting");
        Flyway flyway = new Flyway();
        flyway.setCallbacks(new MyFlywayCallback(this));
        flyway.setDataSource(url, user, pwd);
        flyway.setTable(TAB_SCHEMA_VERSION);

        final Map<String, String> placeholders = new HashMap<>();
        flyway.setPlaceholders(placeholders);
        flyway.setLocations("migrations");
        flyway.migrate();
        logger.info("DB schema migration: finished");
    }

    /**
     * The schema is built with recover true, so nothing is dropped. H2 is then shut down with
     * COMPACT (level 0) and the connection is closed even if the build fails. Flyway's baseline
     * runs only after all of that succeeds. It uses its own connection, so the database must
     * already be closed by then. Any exception is logged and rethrown.
     */
    protected void create() throws Exception {
        try {
            open();
            try {
                createSchema(true);
                doShutdown(0);
            }
            finally {
                close();
            }
            baseline(BASELINE_VERSION);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * The version comes from the argument, while the description is fixed. create() passes
     * BASELINE_VERSION.
     */
    protected void baseline(String baseline) {
        Flyway flyway = new Flyway();
        flyway.setCallbacks(new MyFlywayCallback(this));
        flyway.setDataSource(url, user, pwd);
        flyway.setBaselineDescription(BASELINE_DESCRIPTION);
        flyway.setBaselineVersion(baseline);
        flyway.setTable(TAB_SCHEMA_VERSION);
        flyway.baseline();
    }

    /**
     * Flyway repair realigns the history table with the scripts under the same location as
     * migrateSchema. It removes failed entries and updates stored checksums.
     */
    protected void repair() throws FlywayException {
        logger.info("Flyway repair: starting");
        Flyway flyway = new Flyway();
        flyway.setCallbacks(new MyFlywayCallback(this));
        flyway.setDataSource(url, user, pwd);
        flyway.setTable(TAB_SCHEMA_VERSION);
        flyway.setLocations("migrations");
        try {
            flyway.repair();
            logger.info("Flyway repair: finished");
        }
        catch (FlywayException e) {
            logger.severe("Flyway repair failed: "+e);
            throw e;
        }
    }

    /**
     * FlywaySqlScriptException must be caught before its supertype FlywayException, or Java
     * rejects the later catch as unreachable. All three branches only log with different text,
     * then rethrow.
     */
    protected void migrate() throws Exception {
        try {
            migrateSchema();
        } catch (FlywaySqlScriptException e) {
            logger.severe("Flyway migration scripts: "+e);
            throw e;
        } catch (FlywayException e) {
            logger.severe("Flyway migration failed: "+e);
            throw e;
        } catch (Exception e) {
            logger.severe("Flyway migration error: "+e);
            throw e;
        }
    }

    protected abstract void start(int port) throws Exception;

    /**
     * Opens a connection at the current url, shuts the database down at the given level and always
     * closes the connection. Subclass overrides also use port.
     */
    protected void shutdown(int level, int port) throws Exception {
        try {
            open();
            try {
                doShutdown(level);
            }
            finally {
                close();
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
            throw e;
        }
    }

    /**
     * With no arguments it runs create(). Otherwise args[0] picks the action, and for example
     * "shutdown 2 9093" performs a DEFRAG shutdown through port 9093. A bad number prints a
     * message and keeps the default: port 9092, level 0. Any exception from an action is logged
     * and swallowed, so the method always returns normally.
     */
    protected void doAction(String[] args) {
        try {
            if (args.length > 0) {
                switch (args[0]) {
                    case "create": create(); break;
                    case "migrate": migrate(); break;
                    case "repair": repair(); break;
                    case "start":
                        int port = 9092;
                        if (args.length > 1) {
                            try {
                                port = Integer.parseInt(args[1]);
                            }
                            catch (NumberFormatException e) {
                                System.out.println("Invalid port specified.");
                            }
                        }
                        start(port);
                        break;
                    case "shutdown":
                        int level = 0;
                        if (args.length > 1) {
                            try {
                                level = Integer.parseInt(args[1]);
                            }
                            catch (NumberFormatException e) {
                                System.out.println("Invalid shutdown level specified.");
                            }
                        }
                        // port was declared in the "start" case and is in scope here but not
                        // initialised, so it has to be assigned before use.
                        port = 9092;
                        if (args.length > 2) {
                            try {
                                port = Integer.parseInt(args[2]);
                            }
                            catch (NumberFormatException e) {
                                System.out.println("Invalid port specified.");
                            }
                        }
                        shutdown(level, port);
                        break;
                    default:
                        System.out.println("Invalid action specified.");
                }
            }
            else {
                create();
            }
        }
        catch (Exception e) {
            logger.severe("DB schema error: "+e);
        }
    }

}
