/*
 * Builds a separate server installation under target/it/<name> and runs it as child processes. The
 * constructor copies the commands tree, writes the project config with a free client port and
 * extra lines, and copies a shared template database. start launches H2Schema start once and then
 * the server jar, pinging until the server answers. stopServer ends only the server, so a test can
 * restart it on the same directory and database; close also kills the database. All instances use
 * port 9092 for the database, so only one can run at a time.
 */
package psi.bioreactor.test;

import java.io.File;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

/**
 * A server as a user starts it from the README: in its own working directory, with the shipped
 * configuration and manifests, its H2 database created and served by H2Schema, and the server
 * started from target/bioreactor-server.jar. Integration tests run in target/.
 */
public class TestServer implements AutoCloseable {

    /**
     * Tests run in target/, so the parent directory is the project root.
     */
    public static final Path PROJECT = Paths.get("..").toAbsolutePath().normalize();
    public static final Path JAR = PROJECT.resolve("target/bioreactor-server.jar");
    /**
     * The compiled classes plus all jars in target/lib, joined with the platform's path separator.
     * The "*" is a classpath wildcard that the java launcher expands.
     */
    public static final String TOOLS_CP = PROJECT.resolve("target/classes") + File.pathSeparator
            + PROJECT.resolve("target/lib") + File.separator + "*";

    public final Path dir;
    public final int port;
    /**
     * Options set through jvmOption before start. They go between java and -jar, so they reach the
     * server's JVM.
     */
    private final List<String> jvmOptions = new ArrayList<>();
    /**
     * Null until the first start. It is kept across stopServer, so a restart reuses the running
     * database.
     */
    private Process db;
    private Process server;

    /** Prepares the working directory: configuration (with these extra lines), manifests, database. */
    public TestServer(String name, String... configLines) throws Exception {
        dir = PROJECT.resolve("target/it/" + name);
        // Deleted first so that files from an earlier run, such as an old database or the appended
        // server.out, do not mix in.
        deleteTree(dir);
        Files.createDirectories(dir);
        copyTree(PROJECT.resolve("commands"), dir.resolve("commands"));
        // The port is chosen here so that the config written below already contains it.
        port = freePort();
        List<String> config = new ArrayList<>(Files.readAllLines(PROJECT.resolve("bioreactor-server.config")));
        config.add("clients.tcp.port=" + port);
        config.addAll(Arrays.asList(configLines));
        Files.write(dir.resolve("bioreactor-server.config"), config);
        // The database is copied, so each test changes only its own copy.
        copyTree(database(), dir.resolve("h2db"));
    }

    /**
     * A database made by "H2Schema create", made once for all the tests: H2 waits more than a
     * minute at the end of create (the schema's lock timeout).
     */
    private static Path database() throws Exception {
        Path template = PROJECT.resolve("target/it/template");
        // The brdb.mv.db file marks a finished template. If it is missing, for example after an
        // interrupted create, the whole directory is rebuilt.
        if (!Files.exists(template.resolve("h2db/brdb.mv.db"))) {
            deleteTree(template);
            Files.createDirectories(template);
            // The 300-second limit allows for the wait at the end of create.
            run(new ProcessBuilder(java(), "-cp", TOOLS_CP, "psi.bioreactor.db.H2Schema", "create")
                    .directory(template.toFile()), 300);
        }
        return template.resolve("h2db");
    }

    public TestServer jvmOption(String option) {
        jvmOptions.add(option);
        return this;
    }

    /** Starts the database server and the server, and waits until the server answers. */
    public TestServer start(String... args) throws Exception {
        if (db == null) {
            // A database server still running from another test would hold port 9092, so this
            // fails early instead of sharing it.
            if (isListening(9092)) {
                throw new AssertionError("Another database server runs on port 9092");
            }
            // tool merges stderr into stdout, so both streams go to db.out.
            db = tool("psi.bioreactor.db.H2Schema", "start").redirectOutput(dir.resolve("db.out").toFile()).start();
        }
        List<String> cmd = new ArrayList<>(List.of(java()));
        cmd.addAll(jvmOptions);
        cmd.addAll(List.of("-jar", JAR.toString()));
        cmd.addAll(Arrays.asList(args));
        server = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true)
                .redirectOutput(ProcessBuilder.Redirect.appendTo(dir.resolve("server.out").toFile())).start();
        long end = System.currentTimeMillis() + 60000;
        while (System.currentTimeMillis() < end) {
            // A server that exits early fails at once with its log, instead of waiting out the 60
            // seconds.
            if (!server.isAlive()) {
                throw new AssertionError("Server exited: " + log());
            }
            // Each try opens a new connection. A refused connection raises an IOException and a
            // ping answer missing after 2 seconds raises an AssertionError; both lead to a retry
            // after 300 ms.
            try (PacketClient client = new PacketClient(port)) {
                client.send("server", "ping");
                client.await(2000, "ping");
                return this;
            } catch (IOException | AssertionError e) {
                Thread.sleep(300);
            }
        }
        throw new AssertionError("Server did not start: " + log());
    }

    public Process serverProcess() {
        return server;
    }

    public PacketClient client(String login, String pwd) throws Exception {
        PacketClient client = new PacketClient(port);
        if (!client.login(login, pwd)) {
            throw new AssertionError("Login refused: " + login);
        }
        return client;
    }

    public PacketClient admin() throws Exception {
        return client("admin", "admin");
    }

    public String log() throws IOException {
        Path out = dir.resolve("server.out");
        return Files.exists(out) ? Files.readString(out) : "";
    }

    /** Stops the server process, as a kill does. */
    public void stopServer() throws InterruptedException {
        // destroy asks the process to end. If it has not exited within 20 seconds, it is killed
        // forcibly.
        if (server != null && server.isAlive()) {
            server.destroy();
            if (!server.waitFor(20, TimeUnit.SECONDS)) {
                server.destroyForcibly().waitFor();
            }
        }
    }

    @Override
    public void close() throws Exception {
        stopServer();
        if (db != null) {
            // H2 would wait for the schema's lock timeout before it exits
            db.destroyForcibly().waitFor(20, TimeUnit.SECONDS);
        }
    }

    public ProcessBuilder tool(String mainClass, String... args) {
        List<String> cmd = new ArrayList<>(List.of(java(), "-cp", TOOLS_CP, mainClass));
        cmd.addAll(Arrays.asList(args));
        // The tool runs in the test's working directory, so relative paths given to it, such as
        // pub.key, resolve there.
        return new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
    }

    /**
     * Starts the device stand-in of stubs/device on a port (from the project's root, where the
     * manifests are) and waits until it listens.
     */
    public static Process standIn(int port, String name, long id) throws Exception {
        Files.createDirectories(PROJECT.resolve("target/it"));
        // The java launcher runs the source file directly. Its output goes to
        // target/it/standin-<port>.out.
        Process p = new ProcessBuilder(java(), "-cp", TOOLS_CP, "stubs/device/DeviceStandIn.java",
                Integer.toString(port), name, Long.toString(id)).directory(PROJECT.toFile())
                .redirectErrorStream(true).redirectOutput(PROJECT.resolve("target/it/standin-" + port + ".out").toFile())
                .start();
        // This waits up to 30 seconds (300 × 100 ms).
        for (int i = 0; i < 300 && !isListening(port); i++) {
            Thread.sleep(100);
        }
        if (!isListening(port)) {
            p.destroyForcibly();
            throw new AssertionError("Device stand-in did not start");
        }
        return p;
    }

    /** Runs a program to its end and returns its output. */
    public static String run(ProcessBuilder builder, int timeoutSec) throws Exception {
        Process p = builder.redirectErrorStream(true).start();
        // Closing stdin gives the program end of input at once, so a tool that reads from stdin
        // cannot block on it.
        p.getOutputStream().close();
        // readAllBytes blocks until the program closes its output, normally at exit, so the
        // timeout below starts counting only after that.
        byte[] out = p.getInputStream().readAllBytes();
        if (!p.waitFor(timeoutSec, TimeUnit.SECONDS)) {
            p.destroyForcibly();
            throw new AssertionError("Timed out: " + builder.command());
        }
        // The output is decoded with the platform's default charset.
        return new String(out);
    }

    /** Runs SQL on an H2 database (user and password empty): a query's first column, space separated. */
    public static String sql(String url, String sql) throws SQLException {
        try (Connection conn = DriverManager.getConnection(url, "", ""); Statement st = conn.createStatement()) {
            StringBuilder bld = new StringBuilder();
            // execute returns true only when there is a result set, so statements such as INSERT
            // return an empty string.
            if (st.execute(sql)) {
                try (ResultSet set = st.getResultSet()) {
                    while (set.next()) {
                        // A NULL value is appended as the text "null".
                        bld.append(set.getString(1)).append(' ');
                    }
                }
            }
            return bld.toString().trim();
        }
    }

    public static String java() {
        // The same java as the running test JVM.
        return Paths.get(System.getProperty("java.home"), "bin", "java").toString();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system choose a port. The socket is closed before returning, so the port
        // is free at that moment but not reserved.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    public static boolean isListening(int port) {
        // Any IOException, such as a refused connection, counts as not listening.
        try (Socket socket = new Socket("localhost", port)) {
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    private static void copyTree(Path from, Path to) throws IOException {
        try (Stream<Path> paths = Files.walk(from)) {
            for (Path p : (Iterable<Path>) paths::iterator) {
                // walk lists the root first, so each directory is created before its contents;
                // copying a directory creates it empty.
                Files.copy(p, to.resolve(from.relativize(p).toString()));
            }
        }
    }

    public static void deleteTree(Path path) throws IOException {
        if (Files.exists(path)) {
            try (Stream<Path> paths = Files.walk(path)) {
                // Reverse order puts children before their parents, so each directory is already
                // empty when it is deleted. The result of File.delete is ignored.
                paths.sorted((a, b) -> b.compareTo(a)).forEach(p -> p.toFile().delete());
            }
        }
    }
}
