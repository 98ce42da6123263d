/*
 * Keeps user accounts in memory and tracks which person, if any, has logged in on each connection.
 * Accounts are loaded once from the database at construction, and later changes go to both the map
 * and the database. Every incoming message passes through authenticate(). A connection with no
 * successful login gets an AuthenticationException, and sendResponse() then either handles it as a
 * login or rejects it. Role checks decide which operations a logged-in user may run. Access to the
 * person map is guarded by locking on the map itself.
 */
package psi.bioreactor.server.authentication;

import java.net.SocketAddress;
import java.nio.channels.SocketChannel;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.Authentication;
import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.dispatch.Sender;
import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;

public class AuthenticationImpl implements Authentication {

    private final static Logger logger = Logger.getLogger(AuthenticationImpl.class.getName());
    /**
     * Maps connection id to its login state. It is wrapped as a synchronized map because
     * connections add and remove entries independently of the persons lock.
     */
    private final Map<Object, AuthInfo> authentications;
    private Map<String, PersonImpl> persons;
    private PersonImpl systemUser;
    private Sender<Packet> sender;
    private DatabaseSupport db;

    public AuthenticationImpl(Sender<Packet> sender) {
        this.sender = sender;
        authentications = Collections.synchronizedMap(new HashMap<Object, AuthInfo>());
        db = Server.getInstance().getDb();
        initialize();
    }

    /**
     * Each database row becomes a PersonImpl keyed by login. A null role or notify column is
     * allowed and stays null. A non-null value must be the exact name of a Role or
     * WatchDogEventType constant. If loading fails, the error is logged and the map may stay
     * partly filled.
     */
    private void initialize() {
        persons = new HashMap<String, PersonImpl>();

        try (Connection conn = db.createConnection();
                ResultSet set = db.loadUsers(conn)) {
            synchronized (persons) {
                while (set.next()) {
                    int id = set.getInt("user_id");
                    String login = set.getString("login");
                    String name = set.getString("name");
                    String encryptedPwd = set.getString("pwd");
                    String roleStr = set.getString("role");
                    Role role = null;
                    if (roleStr != null) {
                        role = Role.valueOf(roleStr);
                    }
                    String email = set.getString("email");
                    String notify = set.getString("notify");
                    WatchDogEventType receivedEvents = null;
                    if (notify != null) {
                        receivedEvents = WatchDogEventType.valueOf(notify);
                    }
                    String pwd = PersonImpl.decryptPwd(encryptedPwd);
                    PersonImpl person = new PersonImpl(id, login, name, pwd, role, email, receivedEvents);
                    persons.put(login, person);
                }
            }
            DatabaseSupport.closeStatement(set);
        } catch (SQLException e) {
            db.handleSQLException(e);
            logger.log(Level.SEVERE, "Loading users", e);
        }
        // systemUser is null when no account has the login "system".
        systemUser = persons.get("system");
    }

    @Override
    public void authenticate(IncomingMessage in) throws AuthorizationException, AuthenticationException {
        // A connection that has no entry, or whose last login attempt failed, counts as
        // unauthenticated.
        AuthInfo authInfo = authentications.get(in.getConnId());
        boolean isAuth = authInfo != null && authInfo.isAuthenticated();
        if (isAuth) {
            String op = in.getOperation();
            // Writer and admin checks are separate. An op such as "set-x-!!" has to pass both. An
            // op such as "reset-!!" does not start with "set-" and does not end in "-!", so only
            // the admin check applies to it.
            if (isModificationOp(op)) {
                if (!isWriterRole(authInfo.getRole())) {
                    logger.info("Unauthorized message: " + op + " from user " + authInfo.getPerson().getLogin());
                    throw new AuthorizationException();
                }
            }
            if (isAdminOp(op)) {
                if (!isAdminRole(authInfo.getRole())) {
                    logger.info("Unauthorized message: " + op + " from user " + authInfo.getPerson().getLogin());
                    throw new AuthorizationException();
                }
            }
        } else {
            throw new AuthenticationException();
        }
    }

    private boolean isWriterRole(Role role) {
        // Any non-null role other than READER may modify.
        return role != null && !role.equals(Role.READER);
    }

    private boolean isAdminRole(Role role) {
        return role != null && role.equals(Role.ADMIN);
    }

    private boolean isModificationOp(String op) {
        return op.startsWith("set-") || op.endsWith("-!");
    }

    private boolean isAdminOp(String op) {
        return op.endsWith("-!!");
    }


    @Override
    public void sendResponse(IncomingMessage in, String[] components, Exception e) {
        Packet packet = (Packet) in;
        if (e instanceof AuthenticationException) {
            if ((components.length > 0) && (components[0].equals("authentication")) && "login".equals(in.getOperation())) {
                sendLoginResponse(packet);
            } else {
                sendUnauthenticatedResponse(packet);
            }
        } else if (e instanceof AuthorizationException) {
            sendUnauthorizedResponse(packet);
        }
    }


    private void sendUnauthenticatedResponse(Packet in) {

        String[] path = in.getPath();
        String op = in.getOperation();
        // A ping is answered even without a login, with a packet that has the same path and
        // operation and no payload.
        if ("ping".equals(op)) {
            Packet out = new psi.bioreactor.message.packet.Packet(path, op);
            sender.sendMessage(in.getConnId(), out);
            return;
        }
        if (logger.isLoggable(Level.WARNING)) {
            String addrStr = null;
            // For a socket connection the remote address is logged. For any other non-null id, its
            // toString() is logged.
            if (in.getConnId() instanceof SocketChannel) {
                SocketChannel clientChannel = (SocketChannel) in.getConnId();
                SocketAddress addr = clientChannel.socket().getRemoteSocketAddress();
                if (addr != null) addrStr = addr.toString();
            } else if (in.getConnId() != null) {
                addrStr = in.getConnId().toString();
            }
            logger.warning("Unauthenticated request " + Arrays.toString(path) + ":" + op + " from " + addrStr);
        }
        // Operations starting with "#" are responses themselves, so they get no reply. This keeps
        // one error response from triggering another.
        if (!op.startsWith("#")) {
            Packet out = new Packet(path, "#" + SubSystem.responseOp(op), "Unauthenticated");
            sender.sendMessage(in.getConnId(), out);
        }

    }


    private void sendUnauthorizedResponse(Packet in) {

        String[] path = in.getPath();
        if (logger.isLoggable(Level.INFO)) {
            SocketChannel clientChannel = (SocketChannel) in.getConnId();
            SocketAddress addr = clientChannel.socket().getRemoteSocketAddress();
            logger.info("Unauthorized request " + Arrays.deepToString(path) + ":" + in.getOperation() + " from " + addr);
        }
        Packet out = new Packet(path, "#" + SubSystem.responseOp(in.getOperation()), "Unauthorized");
        sender.sendMessage(in.getConnId(), out);
    }


    private void sendLoginResponse(Packet in) {
        SocketChannel clientChannel = (SocketChannel) in.getConnId();
        SocketAddress addr = clientChannel.socket().getRemoteSocketAddress();
        // The AuthInfo is created on the first login attempt of a connection and reused for later
        // attempts.
        AuthInfo auth = authentications.get(in.getConnId());
        if (auth == null) {
            logger.info("Creating auth info for " + in.getConnId());
            auth = new AuthInfo();
            authentications.put(in.getConnId(), auth);
        }
        // The first parameter is taken as the login and the second as the password.
        String login = in.getParams().getItem(0).getString();
        String pwd = in.getParams().getItem(1).getString();
        logger.info("Processing login request from " + addr + " login: " + login);
        PersonImpl person;
        synchronized (persons) {
            person = persons.get(login);
            auth.setPerson(person);
        }
        // A failed attempt also resets the connection to unauthenticated, because
        // AuthInfo.authenticate() overwrites the flag.
        boolean authenticated = auth.authenticate(pwd);

        // The person's data is sent back only when the login succeeded.
        Packet out = new Packet("authentication", "login", authenticated, authenticated ? person : null);
        logger.info("Sending login response to " + addr + " authenticated: " + authenticated);
        sender.sendMessage(in.getConnId(), out);

    }

    @Override
    public void onClose(Object connId) {

        // Dropping the entry means a reconnecting client has to log in again.
        authentications.remove(connId);

    }

    @Override
    public void onOpen(Object connId) {
    }


    @Override
    public PersonBase getPerson(Object connId) {
        // A null connection id is treated as a request made by the server itself and maps to the
        // "system" account.
        if (connId == null) {
            return systemUser;
        } else {
            AuthInfo auth = authentications.get(connId);
            if (auth != null) {
                return auth.getPerson();
            }
            return null;
        }
    }

    @Override
    public PersonBase getPersonById(int userId) {
        // This is a linear scan, because the map is keyed by login rather than id.
        synchronized (persons) {
            for (PersonImpl person : persons.values()) {
                if (person.getId() == userId) {
                    return person;
                }
            }
        }
        return null;
    }

    @Override
    public PersonBase getPersonByLogin(String login) {
        synchronized (persons) {
            return persons.get(login);
        }
    }

    @Override
    public void setPassword(Object connId, String pwd) throws SQLException, IllegalArgumentException {
        AuthInfo auth = authentications.get(connId);
        if (auth == null) {
            throw new IllegalArgumentException("No such person");
        } else {
            // The in-memory password changes first, then the stored row is updated.
            auth.getPerson().setPassword(pwd);
            updatePerson(auth.getPerson());
        }
    }

    @Override
    public void resetPassword(String login, String pwd) throws SQLException, IllegalArgumentException {
        synchronized (persons) {
            PersonImpl person = persons.get(login);
            if (person == null) throw new IllegalArgumentException("No such person");
            person.setPassword(pwd);
            updatePerson(person);
        }
    }

    @Override
    public void addPerson(PersonBase person) throws SQLException, IllegalArgumentException {
        synchronized (persons) {
            String login = person.getLogin();
            if (persons.containsKey(login)) {
                throw new IllegalArgumentException("Person '" + login + "' already exists.");
            }
            // The person is put in the map before the database insert. If the insert fails, it is
            // removed and the exception rethrown, so the map and the table do not drift apart.
            persons.put(login, (PersonImpl) person);
            try (Connection conn = db.createConnection()) {
		db.addUser(conn, (PersonImpl) person);
            } catch (SQLException e) {
		persons.remove(login);
		db.handleSQLException(e);
		throw e;
	    }
        }
    }


    @Override
    public void modifyPerson(String login, PersonBase person) throws SQLException, IllegalArgumentException {
        synchronized (persons) {
            PersonImpl savedPerson = persons.get(login);
            if (savedPerson == null) {
                throw new IllegalArgumentException("No such person");
            }
            // Fields are copied into the stored instance, so holders of that same object, such as
            // a logged-in connection's AuthInfo, see the change.
            savedPerson.copyFrom(person);
            updatePerson(savedPerson);
        }
    }

    private void updatePerson(PersonImpl person) throws SQLException {
        try (Connection conn = db.createConnection()) {
            db.updateUser(conn, person);
        } catch (SQLException e) {
            db.handleSQLException(e);
            throw e;
        }
    }

    /**
     * Returns the object the methods here lock on. A caller that iterates persons() can hold the
     * same lock to avoid concurrent changes.
     */
    public Object personsSync() {
        return persons;
    }

    public Collection<PersonImpl> persons() {
        return persons.values();
    }

    private static class AuthInfo {
        private boolean authenticated = false;
        private PersonImpl person;

        public AuthInfo() {
        }

        public boolean authenticate(String pwd) {
            // Fails when no person was found for the login.
            authenticated = person != null && person.authenticate(pwd);
            return authenticated;
        }

        public PersonImpl getPerson() {
            return person;
        }

        public void setPerson(PersonImpl personP) {
            person = personP;
        }

        public Role getRole() {
            return person == null ? null : person.getRole();
        }

        public boolean isAuthenticated() {
            return authenticated;
        }
    }

}
