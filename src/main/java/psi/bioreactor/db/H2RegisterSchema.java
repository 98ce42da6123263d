/*
 * Creates a single-table H2 database of registration records, keyed by the mac column, using the
 * drop and create helpers it inherits. makeRegisterSchema opens a connection and creates the table
 * only if needed. It then shuts down both the database and the TCP server on port 9093, and
 * finally closes the connection. Connections come from DriverManager using the url, user and
 * password fields. main runs only makeRegisterSchema and ignores its arguments.
 */
package psi.bioreactor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.tools.Server;

public class H2RegisterSchema extends DatabaseSchema {

    private static final Logger logger = Logger.getLogger(H2RegisterSchema.class.getName());

    private static final String BASE_DIR = "./h2db";
    private static final String REGISTER_DATABASE_NAME = "register";

    /**
     * The table has the same name as the database file it lives in.
     */
    private static final String REGISTER_TABLE_NAME = "register";

    public static final String COL_MAC = "mac";
    public static final String COL_IP = "ip";
    public static final String COL_TIME = "time";
    public static final String COL_COMPANY = "company";
    public static final String COL_EMAIL = "email";
    public static final String COL_CONTACT = "contact";
    public static final String COL_INFO = "info";
    public static final String COL_NOTES = "notes";
    public static final String COL_ORDER = "order_id";
    public static final String COL_ZAK = "zak_id";
    public static final String COL_VERSION = "version";
    public static final String COL_REVISION = "revision";
    public static final String COL_REGISTERED = "registered";
    public static final String COL_PING = "ping";
    public static final String COL_LICENSE = "license";

    /**
     * An insertion-ordered map keeps CREATE TABLE in the order listed below. mac comes first, and
     * the two timestamps sit after the order and zak columns.
     */
    private static final Map<String, String> REGISTER_COLUMNS = new LinkedHashMap<>();
    static {
        // mac is the primary key, so there is exactly one row per mac value.
        addColumn(REGISTER_COLUMNS, COL_MAC,       varchar(20) + " PRIMARY KEY");
        addColumn(REGISTER_COLUMNS, COL_IP,        varchar(64));
        addColumn(REGISTER_COLUMNS, COL_COMPANY,   varchar(128));
        addColumn(REGISTER_COLUMNS, COL_EMAIL,     varchar(64));
        addColumn(REGISTER_COLUMNS, COL_CONTACT,   varchar(256));
        addColumn(REGISTER_COLUMNS, COL_INFO,      varchar(256));
        addColumn(REGISTER_COLUMNS, COL_NOTES,     varchar(1024));
        addColumn(REGISTER_COLUMNS, COL_ORDER,     varchar(64));
        addColumn(REGISTER_COLUMNS, COL_ZAK,       varchar(32));
        addColumn(REGISTER_COLUMNS, COL_TIME,      "TIMESTAMP");
        addColumn(REGISTER_COLUMNS, COL_PING,      "TIMESTAMP");
        addColumn(REGISTER_COLUMNS, COL_VERSION,   varchar(12));
        addColumn(REGISTER_COLUMNS, COL_REVISION,  varchar(12));
        addColumn(REGISTER_COLUMNS, COL_REGISTERED, "BOOLEAN");
        addColumn(REGISTER_COLUMNS, COL_LICENSE,   varchar(16));
    }


    public H2RegisterSchema() {
        this("", "");
    }

    public H2RegisterSchema(String user, String pwd) {
        // The path is fixed and relative to the working directory, with no event listener or trace
        // options, unlike H2Schema's URLs.
        this.url = "jdbc:h2:./h2db/register";
        this.user = user;
        this.pwd = pwd;
    }

    /**
     * recover true keeps an existing table and its rows. False drops the table first, which throws
     * if it does not exist yet.
     */
    protected void createRegisterSchema(boolean recover) throws SQLException {
        logger.info("Creating DB schema...");

        // Delete old table
        if (!recover) {
            dropTable(REGISTER_TABLE_NAME);
        }

        // Create tables
        createTable(REGISTER_TABLE_NAME, REGISTER_COLUMNS);

        logger.info("Creating DB schema done");
    }

    /**
     * After the table is ensured, shutdown(0, 9093) compacts the database and stops a TCP server
     * on port 9093. Errors are only logged, so callers never see a failure.
     */
    public void makeRegisterSchema() {
        try {
            open();
            try {
                createRegisterSchema(true);
                shutdown(0, 9093);
            }
            finally {
                close();
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "", e);
        }
    }

    @Override
    protected void extraSchemaInit() {

    }

    @Override
    protected DataSource setupDataSource() {
        return new AbstractDataSource() {
            @Override
            public Connection getConnection(String username, String password) throws SQLException {
                return DriverManager.getConnection(H2RegisterSchema.this.url, username, password);
            }

            @Override
            public Connection getConnection() throws SQLException {
                return this.getConnection(H2RegisterSchema.this.user, H2RegisterSchema.this.pwd);
            }
        };
    }

    @Override
    public SqlBuilder createSqlBuilder() {
        return new SqlBuilder();
    }

    @Override
    protected void start(int port) throws Exception {
        String[] args = {"-tcp", "-tcpPort", Integer.toString(port), "-tcpAllowOthers", "-baseDir", BASE_DIR,
            "-tcpPassword", H2Schema.TCP_PASSWORD};
        Server.main(args);
    }

    @Override
    protected void shutdown(int level, int port) throws Exception {
        super.shutdown(level, port);
        String[] args = {"-tcpShutdown", "tcp://localhost:"+port, "-tcpPassword", H2Schema.TCP_PASSWORD};
        Server.main(args);
    }

    public static void main(String[] args)  {
        H2RegisterSchema db = new H2RegisterSchema();
        db.makeRegisterSchema();
    }

}
