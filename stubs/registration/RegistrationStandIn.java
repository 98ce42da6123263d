/*
 * STAND-IN for the registration web server (server.registration.host), which these machines lack.
 *
 * A small HTTP server that takes the bioreactor server's POSTs to
 * /bioreactor-registration/register.jsp and unregister.jsp, keeps the registrations in the
 * registration database that H2RegisterSchema creates (./h2db/register, one row per MAC), and
 * answers "OK" as the server expects. It prints each request.
 *
 * Run from the project's root, after the build and "H2RegisterSchema":
 *   java -cp "target/classes:target/lib/*" stubs/registration/RegistrationStandIn.java [port]
 * and point the server at it: server.registration.host=localhost:<port> (8081 by default).
 */
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import psi.bioreactor.db.H2RegisterSchema;

public class RegistrationStandIn {

    /** Other programs may read the database while this one runs. */
    static final String URL = "jdbc:h2:./h2db/register;AUTO_SERVER=TRUE";

    private static Map<String, String> form(HttpExchange exchange) throws IOException {
        Map<String, String> params = new HashMap<>();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        for (String pair : body.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                params.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return params;
    }

    private static void answer(HttpExchange exchange, int code, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static void update(String sql, Object... values) throws SQLException {
        try (Connection conn = DriverManager.getConnection(URL, "", ""); PreparedStatement st = conn.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                st.setObject(i + 1, values[i]);
            }
            st.executeUpdate();
        }
    }

    /** register.jsp: a full registration, an update of the info alone, or a ping. */
    private static void register(Map<String, String> p, String ip) throws SQLException {
        Timestamp now = new Timestamp(System.currentTimeMillis());
        String mac = p.get(H2RegisterSchema.COL_MAC);
        if ("true".equals(p.get(H2RegisterSchema.COL_PING))) {
            update("UPDATE register SET ping = ? WHERE mac = ?", now, mac);
        } else if ("true".equals(p.get("update"))) {
            update("UPDATE register SET info = ?, ping = ? WHERE mac = ?", p.get(H2RegisterSchema.COL_INFO), now, mac);
        } else {
            update("MERGE INTO register (mac, ip, company, email, contact, info, time, ping, version, revision, registered, license)"
                    + " KEY (mac) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, TRUE, ?)",
                    mac, ip, p.get(H2RegisterSchema.COL_COMPANY), p.get(H2RegisterSchema.COL_EMAIL),
                    p.get(H2RegisterSchema.COL_CONTACT), p.get(H2RegisterSchema.COL_INFO), now, now,
                    p.get(H2RegisterSchema.COL_VERSION), p.get(H2RegisterSchema.COL_REVISION), p.get(H2RegisterSchema.COL_LICENSE));
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8081;
        // Held open for the whole run, so that this process serves the database: readers such as
        // the tests connect to it and no open races another process's close of the file.
        Connection held = DriverManager.getConnection(URL, "", "");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        server.createContext("/bioreactor-registration/", exchange -> {
            try {
                String path = exchange.getRequestURI().getPath();
                Map<String, String> params = form(exchange);
                System.out.println(exchange.getRequestMethod() + " " + path + " " + params);
                if (path.endsWith("/register.jsp")) {
                    register(params, exchange.getRemoteAddress().getAddress().getHostAddress());
                } else if (path.endsWith("/unregister.jsp")) {
                    update("UPDATE register SET registered = FALSE WHERE mac = ?", params.get(H2RegisterSchema.COL_MAC));
                } else {
                    answer(exchange, 404, "Not found");
                    return;
                }
                answer(exchange, 200, "OK");
            } catch (SQLException e) {
                System.err.println("Database error: " + e);
                answer(exchange, 500, e.getMessage());
            }
        });
        server.start();
        System.out.println("Registration stand-in listening on port " + port);
    }
}
