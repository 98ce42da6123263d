/*
 * Holds one packet as a tree of typed parameters: a top-level sequence whose first element is a
 * header with the path and the operation name, optionally followed by the parameters. The argument
 * constructors build an outgoing packet at once through PacketBuilder. The no-argument constructor
 * makes an empty incoming packet that deserialize fills from one or more buffers until the whole
 * sequence has arrived. The path, operation and parameter getters all read from that tree, so the
 * packet must be built or fully read before they are called.
 */
package psi.bioreactor.message.packet;

import java.nio.ByteBuffer;
import java.util.List;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.message.IncomingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.message.OutgoingMessage;
import psi.bioreactor.core.communication.packet.PacketBuilder;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.communication.packet.ParString;

public class Packet implements IncomingMessage, OutgoingMessage {
    private final static Logger logger = Logger.getLogger(Packet.class.getName());
    private static final String LOST_RESPONSE_MSG = "#lost-response";
    private Object connId;
    private Object excludeConnId;
    private ParSequence parObj;
    private boolean outgoing;

    public Packet(String[] path, String operation, Object... params) {
        this.parObj = PacketBuilder.createA(path, operation, params);
        this.outgoing = true;
    }

    public Packet(String singlePath, String operation, Object... params) {
        this(new String[]{singlePath}, operation, params);
    }

    public Packet(String[] path, String operation, List<?> params) {
        this(path, operation, params.toArray());
    }

    public Packet() {
        outgoing = false;
    }

    /**
     * Before anything has been read, at least one byte is required; after that, the count comes
     * from the sequence being read.
     */
    public int getExpected() {
        return parObj == null ? 1 : parObj.getExpected();
    }

    @Override
    public int length() {
        return parObj.length();
    }

    @Override
    public boolean isError() {
        return getOperation().startsWith("#");
    }

    @Override
    public void serialize(ByteBuffer bb) throws MessageException {
        // The buffer must have room for the whole encoded length before any byte is written,
        // otherwise a MessageException is thrown.
        int len = parObj.length();
        if (bb.remaining() < len) {
            throw new MessageException("Packet buffer overflow");
        }
        try {
            parObj.serialize(bb);
        } catch (Exception e) {
            throw new MessageException(e);
        }
    }

    /**
     * Returns false without consuming anything when fewer than the expected bytes remain. The
     * first successful read creates the top-level sequence, later calls continue filling it, and
     * true is returned once the sequence reports itself complete. Errors other than
     * MessageException are wrapped in one.
     */
    public boolean deserialize(ByteBuffer bb) throws MessageException {
        try {
            if (bb.remaining() < getExpected()) {
                return false;
            }
            if (parObj == null) {
                ParBase o = ParBase.deserializeObj(bb);
                // the top-level object must be a sequence (type 7)
                if (o.isType(7)) {
                    parObj = (ParSequence) o;
                } else {
                    throw new MessageException("Unexpected object when deserializing data:\n" + o);
                }
            } else {
                parObj.deserialize(bb);
            }
            return parObj != null && parObj.isDeserialized();
        } catch (MessageException e) {
            throw e;
        } catch (Exception e) {
            throw new MessageException(e);
        }
    }

    public String[] getPath() {
        ParSequence header = (ParSequence) parObj.get(0);
        ParBase pObj = header.get(0);
        String[] path = null;
        // path is either a dotted string (type 5) or a sequence of strings (type 7)
        if (pObj.isType(5)) {
            // A dotted string is split at each period, so "reactor.pump" becomes [reactor, pump];
            // any other kind of first header element gives null.
            path = pObj.getString().split("\\.");
        } else if (pObj.isType(7)) {
            ParBase[] pathA = header.get(0).getArray();
            path = new String[pathA.length];
            int i = 0;
            for (ParBase o : header.get(0).getArray()) {
                path[i++] = o.getString();
            }
        }
        return path;
    }

    @Override
    public String getOperation() {
        ParSequence header = (ParSequence) parObj.get(0);
        return ((ParString) header.get(1)).getString();
    }

    public ParBase getParams() {
        // Only the header is mandatory, so a packet with no second element has no parameters and
        // this returns null.
        if (parObj.getArray().length > 1) {
            return parObj.get(1);
        }
        return null;
    }

    @Override
    public Object getConnId() {
        return connId;
    }

    @Override
    public void setConnId(Object connId) {
        this.connId = connId;
    }

    @Override
    public String toString() {
        StringBuilder bld = new StringBuilder(outgoing ? "outgoing:\n" : "incoming:\n");
        if (parObj != null) {
            bld.append(parObj.toString());
        } else {
            bld.append("to be (de)serialized");
        }
        return bld.toString();
    }

    @Override
    public IncomingMessage createLostResponse(Object connIdP) {
        return null;
    }
    
    

    /**
     * The operation name serves as the message id.
     */
    @Override
    public Object getId() {
        return getOperation();
    }

	@Override
	public String getError() {
		return null;
	}

	@Override
	public boolean isLostResponse() {
		return false;
	}

	@Override
	public void setSentTimeMs(long t) {
	}

	@Override
	public void setReceivedTimeMs(long t) {
	}

	@Override
	public Object getExcludeConnId() {
		return excludeConnId;
	}

	@Override
	public void setExcludeConnId(Object connId) {
		this.excludeConnId = connId;
	}
}
