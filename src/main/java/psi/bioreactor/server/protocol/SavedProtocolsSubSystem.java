/*
 * Serves client protocol requests (list, remove, save and load), dispatched by op name through one
 * master handler registered in the constructor, and reads and writes protocol rows through the
 * server's database helper. Listing turns an optional ProtocolFilter into an SQL condition with
 * toSql. loadProtocolsNoIdle then adds an exclusion of names matching "[[Idle%", and loadProtocols
 * maps each row to a Protocol through createFromResultSet. Successful saves and removals are
 * broadcast to connected clients, while failures go only to the requester under an op name
 * prefixed with "#".
 */
package psi.bioreactor.server.protocol;

import java.io.IOException;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.protocol.ProtocolFilter;
import psi.bioreactor.db.DatabaseCore;
import psi.bioreactor.db.SqlBuilder;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.db.DatabaseSupport;

/**
 * Provides saved protocol list loading, saving and deleting.
 * Also all other server protocol-related actions. 
 * 
 */
public class SavedProtocolsSubSystem extends SubSystem {

    private static final Logger logger = Logger.getLogger(SavedProtocolsSubSystem.class.getName());

    /**
     * Database helper fetched once from the server singleton in the constructor and used by the
     * save, delete and load paths below.
     */
    private DatabaseSupport db;

    /**
     * Constructs SavedProtocolsSubSytem.
     *
     * @param component dummy component
     * @param parentHandler parent handler
     */
    public SavedProtocolsSubSystem(String component, PacketHandler parentHandler) {
        super(component, parentHandler);
        db = Server.getInstance().getDb();
        // Each of the four op names maps to one handler; any other op falls through the switch and
        // gets no reply.
        MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
            @Override
            public void handlePacket(Object connId, String op, ParBase o, boolean resp) throws Exception {
                switch (op) {
                    case "list":
                        handleListProtocols(connId, o);
                        break;
                    case "remove":
                        handleRemoveProtocol(connId, o);
                        break;
                    case "save":
                        handleSaveProtocol(connId, o);
                        break;
                    case "load":
                        handleLoadProtocol(connId, o);
                        break;
                }
            }
        };
        setMasterHandler(handler);
    }

    /**
     * Returns null when there is no filter, which loadProtocolsNoIdle treats as no extra
     * condition. Name and ID filters are grouped in parentheses, and creation-time bounds are
     * ANDed after them, so a filter with only createdFrom set yields roughly create_time >=
     * 'formatted date'.
     */
    private String toSql(ProtocolFilter filter) {
        if (filter == null) {
            return null;
        }

        SqlBuilder sql = db.createSqlBuilder();
        sql.left()
           .filterPattern(filter, "name")
           .filterInt(filter, "user_id")
           .filterInt(filter, "exp_id")
           .filterInt(filter, "proto_id");
        sql.right();

        // When the builder reports the parenthesised group as dummy, it is cleared so the time
        // bounds below do not attach to an empty group.
        if (sql.isDummy()) {
            sql.clear();
        }

        // add condition for creation time
        //                  created
        //                      |
        //           from  |    |    to
        //                 |    x    |
        //     _______x____|_________|____
        //                 S
        //                server time
        long cliStartFromMs = filter.getCreatedFrom();
        // Bounds are formatted with the database's own date format so the quoted string compares
        // correctly against create_time; a bound of zero or less means that side is open.
        SimpleDateFormat fmt = DatabaseCore.createDateFormat();
        if (cliStartFromMs > 0) {
            String startFromStr = fmt.format(new Date(cliStartFromMs));
            // canCond tells whether a condition already exists, so "and" is only inserted between
            // conditions and never leads the string.
            if (sql.canCond()) {
                sql.and();
            }
            sql.gte("create_time", sql.quote(startFromStr));
        }
        long cliStartToMs = filter.getCreatedTo();
        if (cliStartToMs > 0) {
            String startToStr = fmt.format(new Date(cliStartToMs));
            if (sql.canCond()) {
                sql.and();
            }
            sql.lte("create_time", sql.quote(startToStr));
        }
        String sqlCondition = sql.toString();
        if (logger.isLoggable(Level.FINE)) {
            logger.fine(sqlCondition);
        }

        // Null is returned when no filter part added anything, so an empty condition is never
        // passed on.
        return sql.isDummy() ? null : sql.toString();
    }

    /**
     * Saves protocol in the server database.
     *
     * @param connId connection ID
     * @param proto protocol
     * @param userMode when true, protocol with the same name is removed
     * @param notifyOnClient true if send also a command to connected client
     * @return ID of the saved protocol or -1 in case of error
     */
    public int saveProtocol(Object connId, Protocol proto, boolean userMode, boolean notifyOnClient) {
        String name = proto.name;
        PersonBase person = Server.getPerson(connId);
        if (person == null) {
            sendPacket(connId, "#save-notify", "No such person");
            return -1;
        }
        // Owner ID and name always come from the person logged in on this connection, overriding
        // whatever the client sent.
        proto.userId = person.getId();
        proto.userName = person.getFullName();
        // In user mode, same-name protocols are deleted before the insert so that a save replaces
        // them; admins pass -1 instead of their own ID. A failed delete is only logged, and the
        // insert still runs.
        if (userMode) {
            int userId;
            if (person.hasAccess(Role.ADMIN)) {
                userId = -1;
            } else {
                userId = person.getId();
            }
            try {
                db.deleteProtocolsByName(userId, name);
            } catch (SQLException ex) {
                logger.severe("Error deleting protocols by name: " + name);
            }
        }
        try {
            int id = db.addProtocol(proto);
            // The ID is set under the protocol's own lock, the same lock createFromResultSet holds
            // while filling fields.
            synchronized (proto) {
                proto.setId(id);
            }
            addNotify(connId, proto, notifyOnClient);
            return id;
        } catch (SQLException ex) {
            // The error reply carries the protocol name together with the SQL message.
            sendPacket(connId, "#save-notify", name + ": " + ex.getMessage());
            return -1;
        }
    }

    /**
     * Notifies clients about a saved protocol.
     *
     * @param connId connection ID
     * @param proto saved protocol
     * @param notifyOnClient true if notify the sender's client
     */
    public void addNotify(Object connId, Protocol proto, boolean notifyOnClient) {
        // Only the short serialized form is sent. With notifyOnClient, the sender gets
        // "save-notify" and every other client gets "save"; otherwise all clients, including the
        // sender, get "save".
        ParBase shortObj = proto.serializeShort();
        if (notifyOnClient) {
            sendPacketToAllBut(connId, "save", shortObj);
            sendPacket(connId, "save-notify", shortObj);
        } else {
            sendPacketToAll("save", shortObj);
        }
    }

    /**
     * Builds roughly NOT name LIKE '[[Idle%' AND (sqlCond) and always joins with "LEFT", so exp_id
     * is read for each row.
     */
    private List<Protocol> loadProtocolsNoIdle(String sqlCond, boolean full) throws SQLException {
        SqlBuilder sql = getServer().getDb().createSqlBuilder();
        sql.not().like(sql.col("proto_table", "name"), "[[Idle%");
        if (sqlCond != null && !sqlCond.isEmpty()) {
            sql.and()
               .left()
               .plain(sqlCond)
               .right();
        }
        return loadProtocols(sql.toString(), "LEFT", full);
    }

    /**
     * Loads a list of protocols from the server database.
     *
     * @param sqlCond SQL condition string
     * @param joinExp join expression if exp_table is present
     * @param full if true, whole protocol is loaded including data, otherwise only metadata is loaded
     * @return list of protocol instances
     * @throws SQLException if occured error 
     */
    public List<Protocol> loadProtocols(String sqlCond, String joinExp, boolean full) throws SQLException {
        db.inMaintenanceCkeck();
        List<Protocol> list = new ArrayList<>();
        // The result set and connection are closed by try-with-resources, even when reading a row
        // throws.
        try (Connection conn = db.createConnection();
             ResultSet set = db.loadProtocols(conn, sqlCond, joinExp, full)) {

            while (set.next()) {
                // Rows whose data fail to deserialize come back as null and are skipped, so the
                // list can be shorter than the row count.
                Protocol proto = createFromResultSet(set, joinExp != null, full);
                if (proto != null) {
                    list.add(proto);
                }
            }
        } catch (SQLException ex) {
            // The exception goes to the database helper first and is then rethrown, so callers
            // still see the failure.
            db.handleSQLException(ex);
            throw ex;
        }
        return list;
    }

    /**
     * proto_data is unzipped only when full is true; otherwise only metadata columns are read. The
     * blob is deserialized before the column values are set, so the columns win over any matching
     * fields in the blob.
     */
    private Protocol createFromResultSet(ResultSet set, boolean withExpId, boolean full) throws SQLException {
        Protocol proto = new Protocol();

        int id = set.getInt("proto_id");

        try {
            ParBase bo = null;
            if (full) {
                bo = ParBase.loadZipFromStream(set.getBinaryStream("proto_data"));
            }
            synchronized (proto) {
                if (bo != null) {
                    proto.deserialize(bo);
                }
                proto.setId(id);
                proto.name = set.getString("name");
                proto.userId = set.getInt("user_id");
                // The user name is looked up from the current person registry, and becomes empty
                // if that user ID is no longer found.
                PersonBase person = Server.getPersonById(proto.userId);
                if (person != null) {
                    proto.userName = person.getFullName();
                } else {
                    proto.userName = "";
                }
                Timestamp createdStamp = set.getTimestamp("create_time");
                if (createdStamp != null) {
                    proto.createdTimeMs = createdStamp.getTime();
                }
                if (withExpId) {
                    // getObject is used instead of getInt so that SQL NULL (no experiment) can be
                    // told apart from 0; NULL becomes -1.
                    Integer i = (Integer) set.getObject("exp_id");
                    if (i != null) {
                        proto.expId = i;
                    } else {
                        proto.expId = -1;
                    }
                }
            }
        } catch (MessageException | IOException ex) {
            // Returning null instead of throwing keeps one corrupt protocol from failing the whole
            // list.
            logger.severe("Error deserializing protocol #" + id + ": " + ex);
            return null;
        }

        return proto;
    }

    /**
     * Removes a protocol from the server database.
     *
     * @param connId connection ID
     * @param o protocol ID
     */
    public void handleRemoveProtocol(Object connId, ParBase o) {
        // An unknown person, a missing protocol, a non-owner or an SQL error each get "#remove"
        // with the ID. A successful delete is broadcast as "remove" to all clients.
        int id = o.getInt();
        PersonBase person = Server.getPerson(connId);
        if (person == null) {
            sendPacket(connId, "#remove", id);
            return;
        }
        try {
            // Admins skip the ownership check; anyone else must own the row, which is found by a
            // metadata-only lookup by ID.
            if (!person.hasAccess(Role.ADMIN)) {
                SqlBuilder bld = db.createSqlBuilder();
                String sql = bld.eq(bld.col("proto_table", "proto_id"), id).toString();
                List<Protocol> list = loadProtocols(sql, "LEFT", false);
                if (list.isEmpty() || list.get(0).userId != person.getId()) {
                    sendPacket(connId, "#remove", id);
                    return;
                }
            }
            db.deleteProtocol(id);
            sendPacketToAll("remove", id);
        } catch (SQLException ex) {
            logger.severe("Error deleting protocol from DB: " + ex);
            sendPacket(connId, "#remove", id);
        }
    }

    /**
     * Loading goes through loadProtocolsNoIdle, so protocols with Idle names cannot be fetched by
     * ID. Both an SQL failure and a missing protocol reply "#load", and the error flag stops a
     * second reply after the catch has already sent one.
     */
    private void handleLoadProtocol(Object connId, ParBase o) {
        int id = o.getInt();
        boolean error = false;
        Protocol proto = null;
        try {
            SqlBuilder bld = getServer().getDb().createSqlBuilder();
            String sql = bld.eq(bld.col("proto_table", "proto_id"), id).toString();
            List<Protocol> list = loadProtocolsNoIdle(sql, true);
            proto = list.isEmpty() ? null : list.get(0);
        } catch (SQLException ex) {
            logger.severe("Error loading protocol #" + id + ": " + ex);
            error = true;
            sendPacket(connId, "#load", "load error");
        }
        if (!error) {
            if (proto != null) {
                sendPacket(connId, "load", proto.serialize());
            } else {
                sendPacket(connId, "#load", "load error");
            }
        }
    }

    private void handleSaveProtocol(Object connId, ParBase o) {
        Protocol proto = new Protocol();
        // Times are converted for this connection before saving, and the save then runs in user
        // mode, replacing same-name protocols and sending "save-notify" to the sender.
        proto.deserialize(o);
        proto.convertTimes(connId, getServer());
        saveProtocol(connId, proto, true, true);
    }

    /**
     * A null payload means no filter. The reply sequence is "start", one "add" per protocol in
     * short form, then "done". Since the list is fully loaded before any "add" is sent, an SQL
     * error yields only "start" followed by "#done" with the message.
     */
    private void handleListProtocols(Object connId, ParBase o) {
        ProtocolFilter filter = null;
        if (!(o.isNull())) {
            filter = new ProtocolFilter();
            filter.deserialize(o);
            filter.convertTimes(connId, getServer());
        }
        sendPacket(connId, "start");
        try {
            String sql = toSql(filter);
            List<Protocol> list = loadProtocolsNoIdle(sql, false);
            for (Protocol proto : list) {
                sendPacket(connId, "add", proto.serializeShort());
            }
            sendPacket(connId, "done");
        } catch (SQLException e) {
            sendPacket(connId, "#done", e.getMessage());
        }
    }

}
