/*
 * Runs the application's main H2 database, brdb under ./h2db, and builds its JDBC URLs. Each URL
 * carries a compaction limit, the event listener and optional file tracing. Before the schema is
 * built it raises lock timeouts and cache size. It also starts and stops a TCP server with a fixed
 * password. Its shutdown switches url to the TCP form, so the database that is closed is the one
 * the server holds open. main hands its arguments to doAction.
 */
package psi.bioreactor.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.sql.DataSource;

import org.h2.tools.Server;

public class H2Schema extends DatabaseSchema {

    private static final Logger logger = Logger.getLogger(H2Schema.class.getName());

    /**
     * Used both in the embedded file URL and as the server's -baseDir, so the TCP name "brdb"
     * reaches the same file.
     */
    private static final String BASE_DIR = "./h2db";
    /**
     * Password of the TCP server's shutdown: H2 1.4.200 gives a server started without one a
     * random password, which "shutdown" cannot know.
     */
    static final String TCP_PASSWORD = "h2schema";
    /** Logs the database's events and progress (DatabaseListener). */
    public static final String EVENT_LISTENER_CFG = ";DATABASE_EVENT_LISTENER='" + DatabaseListener.class.getName() + "'";

    public H2Schema() {
        this("", "");
    }

    public H2Schema(String user, String pwd) {
        // The default database lives at ./h2db/brdb, with the options added by createFileUrl.
        this(createFileUrl(BASE_DIR + "/brdb"), user, pwd);
    }

    public H2Schema(String url, String user, String pwd) {
        this.url = url;
        this.user = user;
        this.pwd = pwd;
    }

    /**
     * The logger level is checked at call time, so file tracing (H2 level 2) is added only when
     * FINE is enabled. For "./h2db/brdb" at INFO this gives
     * "jdbc:h2:./h2db/brdb;MAX_COMPACT_TIME=6000" followed by the listener setting, with
     * MAX_COMPACT_TIME in milliseconds (6 s).
     */
    public static String createFileUrl(String dbFile) {
        String dbLogCfg = "";
        if (logger.isLoggable(Level.FINE)) {
            dbLogCfg = ";TRACE_LEVEL_FILE=2";
        }
        return "jdbc:h2:" + dbFile + ";MAX_COMPACT_TIME=6000" + EVENT_LISTENER_CFG + dbLogCfg;
    }

    /**
     * For "localhost:9092" this gives "jdbc:h2:tcp:localhost:9092/brdb" plus the same options as
     * the file URL.
     */
    public static String createTcpUrl(String addr) {
        String dbLogCfg = "";
        if (logger.isLoggable(Level.FINE)) {
            dbLogCfg = ";TRACE_LEVEL_FILE=2";
        }
        return "jdbc:h2:tcp:" + addr + "/brdb;MAX_COMPACT_TIME=6000" + EVENT_LISTENER_CFG + dbLogCfg;
    }

    @Override
    protected void extraSchemaInit() throws SQLException {
        // H2 takes lock timeouts in milliseconds, here 800 s for this session and for new ones.
        // CACHE_SIZE is in KB, so 131072 means 128 MB.
        executeUpdate(connection, "SET DEFAULT_LOCK_TIMEOUT 800000");
        executeUpdate(connection, "SET LOCK_TIMEOUT 800000");
        executeUpdate(connection, "SET CACHE_SIZE 131072");
    }

    @Override
    protected DataSource setupDataSource() {
        return new AbstractDataSource() {
            @Override
            public Connection getConnection(String username, String password) throws SQLException {
                return DriverManager.getConnection(H2Schema.this.url, username, password);
            }

            @Override
            public Connection getConnection() throws SQLException {
                return this.getConnection(H2Schema.this.user, H2Schema.this.pwd);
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
            "-tcpPassword", TCP_PASSWORD};
        Server.main(args);
    }

    @Override
    protected void shutdown(int level, int port) throws Exception {
        // The server holds the database file, so the shutdown connection has to go through TCP.
        // url stays changed on this instance afterwards.
        url = createTcpUrl("localhost:" + port);
        super.shutdown(level, port);
        // The database is already shut down: the server need not wait for its connections.
        String[] args = {"-tcpShutdown", "tcp://localhost:"+port, "-tcpPassword", TCP_PASSWORD, "-tcpShutdownForce"};
        Server.main(args);
    }

    /**
     * Every command-line verb, and the no-argument create, goes through doAction.
     */
    public static void main(String[] args)  {
        H2Schema db = new H2Schema();
        db.doAction(args);
    }

}
