/*
 * Represents one command or answer exchanged with a device, holding its definition, positional
 * parameter values and transport metadata, and converting itself to and from a binary packet.
 * Outgoing messages are built from a definition plus values checked against its parameter types;
 * serialize then writes header, id, each parameter in definition order and an XOR checksum.
 * Incoming messages start from the package-private constructor with a definition set, connection
 * and sequence, and deserialize reads the id, picks the response definition and decodes the body
 * in the same order. A lazily created context map holds the lost, saveResult and clientConnId
 * entries read by several accessors.
 */
package psi.bioreactor.message.command;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.CharsetEncoder;
import java.nio.charset.CoderResult;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.logging.Logger;

import psi.bioreactor.core.command.CommandDef;
import psi.bioreactor.core.command.CommandParam;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.IDeviceMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.utils.Utilities;

/**
 * Command or answer.
 */
public class Command implements DeviceOutgoingMessage, DeviceIncomingMessage {

	private static final Logger logger = Logger.getLogger(Command.class.getName());
	public static final String PROTOCOL = "command";

	/**
	 * Bytes before the payload: 4 for the marker, 2 for sequence, 2 for length and 2 for the
	 * definition id; serialize subtracts the 2 id bytes because length() already counts them.
	 */
	private static final int HEADER_LEN = 10;
	/**
	 * Written as the first int of every packet serialize produces.
	 */
	public static final int PACKET_HDR = 0x50544D46;
	public static final int PAGE_SIZE = 256;

	/**
	 * Shared empty array so parameterless constructors report paramCount 0 rather than leaving
	 * paramList null.
	 */
	public static final Object[] NO_VALUES = new Object[0];

	private Object connId;
	private Object excludeConnId;
	private CommandDef def;
	/**
	 * Values in the same order as the definition's parameters; on the incoming path it stays null
	 * until deserialize fills it.
	 */
	private Object[] paramList;

	/**
	 * Stored as 16 bits: setSequence truncates, so 65537 becomes 1; -1 until assigned.
	 */
	private short sequence = -1;
	private Command peer;
	/**
	 * Set only by the incoming-path constructor and used by deserialize to resolve answer ids.
	 */
	private CommandDefSet deserializationSet;
	private PropertyMap context;
	private int retryCount = 3;
	private long sentTimeMs, receivedTimeMs;

	/**
	 * Construct command from command id. Only useful for sending commands (not answers) to the link.
	 * 
	 * @param cmdId
	 */
	public Command(CommandDefSet set, int cmdId) throws CommandException {
		// Passing true looks up a command definition rather than an answer one, the same flag
		// CommandBuilder uses.
		this.def = set.getDefinition((short) cmdId, true);
		this.paramList = NO_VALUES;
	}

	/**
	 * Construct command from command id. Only useful for sending commands (not answers) to the link.
	 * 
	 * @param cmdId
	 */
	public Command(int cmdId) throws CommandException {
		this(CommandDefs.masterSet, cmdId);
	}

	/**
	 * Incoming-path constructor: def and paramList stay null, so deserialize must run before
	 * getId, length, toString or any parameter accessor.
	 */
	Command(CommandDefSet set, Object connId, int seq) {
		this.deserializationSet = set;
		this.connId = connId;
		this.sequence = (short) seq;
	}

	/**
	 * No validation and an empty value array, so this suits only definitions without parameters;
	 * length and serialize index paramList by the definition's parameter positions.
	 */
	public Command(CommandDef def) {
		this.def = def;
		this.paramList = NO_VALUES;
	}

	/**
	 * Command ctor. Checks paramlist expectations.
	 *
	 * @throws CommandInvalidException
	 */
	public Command(CommandDef def, Object[] paramList) throws CommandInvalidException {
		this.def = def;
		this.paramList = paramList;

		// Validate param count.
		final int paramCount = (paramList == null ? 0 : paramList.length);
		if (def.paramCount() != paramCount) {
			throw new CommandInvalidException("Invalid parameters count for command " + def.getId() + ": "
					+ def.paramCount() + "!=" + paramCount);
		}

		// Validate param types.
		int errIdx = -1;
		// Stops at the first mismatch, so only the lowest bad index is reported.
		for (int i = 0; i < paramCount; ++i) {
			CommandParam param = def.getParam(i);
			Object val = paramList[i];
			switch (param.getType()) {
			case BOOL:
				if (!(val instanceof Boolean)) {
					errIdx = i;
				}
				break;
			// Any Number passes for every numeric type; range is not checked, and serialize later
			// narrows, e.g. 300 for UINT8 is written as 44.
			case FLOAT:
			case INT32:
			case INT16:
			case INT8:
			case UINT32:
			case UINT16:
			case UINT8:
				if (!(val instanceof Number)) {
					errIdx = i;
				}
				break;
			case STRING:
				if (!(val instanceof String)) {
					errIdx = i;
				}
				break;
			case PAGE256:
				// Page values must be exactly 256 bytes.
				if (!(val instanceof byte[]) || ((byte[]) val).length != PAGE_SIZE) {
					errIdx = i;
				}
				break;
			// An unknown type is only logged and does not make the command invalid.
			default:
				logger.severe("Unknown cmd param type: " + param.getType());
			}
			if (errIdx != -1) {
				break;
			}
		}

		if (errIdx != -1) {
			throw new CommandInvalidException("Invalid parameter #" + errIdx + " type for command " + def.getName() + " id="
					+ def.getId() + " val= " + paramList[errIdx]);
		}
	}

	/**
	 * Is this a response to command that didn't make it to the link
	 * 
	 * @return lost in transport
	 */
	@Override
	public boolean isLostResponse() {
		// The "#lost" key is put there by createLostResponse.
		return context != null && context.has("#lost");
	}

	@Override
	public boolean isError() {
		return isLostResponse() || CommandDefs.isError(this.getId().shortValue());
	}

	@Override
	public String getError() {
		return CommandDefs.getError(this);
	}

	@Override
	public Short getId() {
		return def.getId();
	}

	@Override
	public int paramCount() {
		return (paramList == null ? 0 : paramList.length);
	}

	@Override
	public Object getParam(int idx) {
		// Reached on an incoming message before deserialize has built the value array.
		if (paramList == null) {
			throw new NullPointerException();
		}

		// An out-of-range index is logged with the operation name and then rethrown unchanged.
		try {
			return paramList[idx];
		} catch (IndexOutOfBoundsException ex) {
			logger.warning("Command parameter value index out of bound op:" + def.getName() + " idx: " + idx);
			throw ex;
		}
	}

	@Override
	public boolean getBoolParam(int idx) {
		final Object val = getParam(idx);
		if (val instanceof Boolean) {
			return (Boolean) val;
		} else if (val instanceof Number) {
			// Any nonzero number is true, e.g. 0.5 yields true.
			return ((Number) val).doubleValue() != 0;
		} else {
			throw new IllegalArgumentException("Cannot convert " + val + " to boolean");
		}
	}

	@Override
	public double getDoubleParam(int idx) {
		final Object val = getParam(idx);
		if (val instanceof Boolean) {
			return ((Boolean) val) ? 1 : 0;
		} else if (val instanceof Number) {
			return ((Number) val).doubleValue();
		} else {
			throw new IllegalArgumentException("Cannot convert " + val + " to double");
		}
	}

	@Override
	public int getIntParam(int idx) {
		final Object val = getParam(idx);
		if (val instanceof Number) {
			// Narrowing via intValue, so a UINT32 value 4294967295 read back as Long yields -1.
			return ((Number) val).intValue();
		} else if (val instanceof Boolean) {
			return ((Boolean) val) ? 1 : 0;
		} else {
			throw new IllegalArgumentException("Cannot convert " + val + " to int");
		}
	}

	@Override
	public long getLongParam(int idx) {
		final Object val = getParam(idx);
		if (val instanceof Number) {
			return ((Number) val).longValue();
		} else if (val instanceof Boolean) {
			return ((Boolean) val) ? 1 : 0;
		} else {
			throw new IllegalArgumentException("Cannot convert " + val + " to long");
		}
	}

	@Override
	public String getStringParam(int idx) {
		Object val = getParam(idx);
		// A null value passes through as null instead of failing the type check.
		if (val == null) {
			return null;
		} else if (val instanceof String) {
			return (String) val;
		} else {
			throw new IllegalArgumentException("Cannot convert " + val + " to string");
		}
	}

	@Override
	public synchronized boolean hasContext() {
		return this.context != null;
	}

	@Override
	public synchronized PropertyMap context() {
		// Created on first use; the read-only accessors below check for null instead of creating
		// it.
		if (context == null) {
			context = new PropertyMap();
		}
		return context;
	}

	@Override
	public Object getConnId() {
		return connId;
	}

	@Override
	public void setConnId(Object connIdP) {
		this.connId = connIdP;
	}

	@Override
	public Object getExcludeConnId() {
		return this.excludeConnId;
	}

	@Override
	public void setExcludeConnId(Object excludeConnIdP) {
		this.excludeConnId = excludeConnIdP;
	}

	@Override
	public Object getClientConnId() {
		if (context == null) {
			return null;
		} else {
			return context.get("clientConnId");
		}
	}

	@Override
	public void setClientConnId(Object clientConnIdP) {
		// Goes through context(), so setting the client id creates the map if absent.
		context().put("clientConnId", clientConnIdP);
	}

	public int getSequence() {
		return sequence;
	}

	public void setSequence(int seq) {
		this.sequence = (short) seq;
	}

	@Override
	public int length() {
		// Counts the id and payload only, not header or checksum; serialize writes this value into
		// the length field.
		int size = 2; // 2 bytes for def ID
		int idx = 0;
		for (CommandParam par : def.paramTypes()) {
			switch (par.getType()) {
			case FLOAT:
				size += 4;
				break;
			case INT32:
			case UINT32:
				size += 4;
				break;
			case INT16:
			case UINT16:
				size += 2;
				break;
			case INT8:
			case UINT8:
			case BOOL:
				size += 1;
				break;
			case STRING:
				// Character count plus one for the terminator, e.g. "abc" adds 4.
				size += ((String) paramList[idx]).length() + 1; // + 1 for 0-terminated string.
				break;
			case PAGE256:
				// The page array's own length, 256 after constructor validation.
				size += ((byte[]) paramList[idx]).length;
				break;
			default:
				logger.severe("Unknown cmd param type: " + par.getType());
			}
			idx++;
		}
		return size;
	}

	@Override
	public void serialize(ByteBuffer bb) throws MessageException {
		// packet header:uint32_t/packet_id + uint16_t/sn + uint16_t/length +
		// uint16_t/corePacketId + data + uint8_t/CRC
		final int pos = bb.position();
		final int len = length();
		// Needs len plus 8 header bytes plus 1 checksum byte, e.g. one INT32 parameter gives len 6
		// and requires 15 bytes remaining.
		if (bb.remaining() < (len + HEADER_LEN - 2 /* def ID counted in len */) + 1/* crc */) {
			throw new MessageException("Error serializing command " + getId() + ": Buffer overflow " + len);
		}
		bb.putInt(PACKET_HDR);
		bb.putShort((short) getSequence());
		bb.putShort((short) len);

		bb.putShort(def.getId());
		int idx = 0;
		for (CommandParam par : def.paramTypes()) {
			switch (par.getType()) {
			case FLOAT:
				Number num = (Number) paramList[idx];
				bb.putFloat(num.floatValue());
				break;
			case INT32:
				num = (Number) paramList[idx];
				bb.putInt(num.intValue());
				break;
			case UINT32:
				num = (Number) paramList[idx];
				// Only the low 32 bits are written, so 4294967295 produces the same bits as -1.
				bb.putInt((int) num.longValue());
				break;
			case INT16:
				num = (Number) paramList[idx];
				bb.putShort(num.shortValue());
				break;
			case UINT16:
				num = (Number) paramList[idx];
				bb.putShort((short) num.intValue());
				break;
			case INT8:
				num = (Number) paramList[idx];
				bb.put(num.byteValue());
				break;
			case UINT8:
				num = (Number) paramList[idx];
				// Only the low 8 bits are written, e.g. 200 becomes byte 0xC8.
				bb.put((byte) num.shortValue());
				break;
			case BOOL:
				boolean b = ((Boolean) paramList[idx]);
				bb.put((byte) (b ? 1 : 0));
				break;
			case STRING:
				String str = (String) paramList[idx];
				// Non-ASCII or malformed characters are replaced instead of aborting encoding.
				CharsetEncoder encoder = StandardCharsets.US_ASCII.newEncoder();
				encoder.onUnmappableCharacter(CodingErrorAction.REPLACE);
				encoder.onMalformedInput(CodingErrorAction.REPLACE);
				CharBuffer in = CharBuffer.wrap(str);
				// Encodes straight into the packet buffer; true marks this as the whole input.
				CoderResult result = encoder.encode(in, bb, true);
				if (result.isError()) {
				}
				// Zero terminator that deserialize scans for to find the string's end.
				bb.put((byte) 0);
				break;
			case PAGE256:
				byte[] page = ((byte[]) paramList[idx]);
				bb.put(page);
				break;
			default:
				logger.severe("Unknown cmd param type: " + par.getType());
				break;
			}
			idx++;
		}

		// CRC
		byte crc = 0;
		// XOR of every byte from the packet start with absolute get, so the write position is not
		// moved before the checksum is appended.
		for (int i = pos; i < bb.position(); ++i) {
			crc ^= bb.get(i);
		}
		bb.put(crc);
	}

	/**
	 * Expects bb at the definition id and reads no header or checksum; the body is decoded in
	 * definition order, so a short buffer throws BufferUnderflowException.
	 */
	public void deserialize(ByteBuffer bb) throws MessageException, BufferUnderflowException, CommandUnsupportedException {

		// Masked to unsigned, so 0xFFFF reads as 65535 rather than -1.
		final int id = bb.getShort() & 0xffff;
		try {
			// Id 0x13 is resolved in the userland set; every other id uses the set given at
			// construction.
			if (id == 0x13) {
				this.def = CommandDefs.getResponseDefById(CommandDefs.userlandSet(), id);
			} else {
				this.def = CommandDefs.getResponseDefById(deserializationSet, id);
			}
		} catch (IOException e) {
			logger.warning("IO exception: " + id + " in cmd set: " + deserializationSet.getName());
			throw new MessageException(e);
		} catch (CommandUnsupportedException e) {
			logger.warning("Received unknown command: " + id + " in cmd set: " + deserializationSet.getName());
			throw e;
		}
		this.paramList = new Object[def.paramCount()];
		int idx = 0;
		for (CommandParam par : def.paramTypes()) {
			switch (par.getType()) {
			case FLOAT:
				// Read as 32-bit float and stored widened as Double.
				double d = bb.getFloat();
				paramList[idx] = d;
				break;
			case INT32:
				int i = bb.getInt();
				paramList[idx] = i;
				break;
			case UINT32:
				// Masked into a Long so a raw -1 is stored as 4294967295.
				long ui = bb.getInt() & 0xffffffffL;
				paramList[idx] = ui;
				break;
			case INT16:
				short s = bb.getShort();
				paramList[idx] = s;
				break;
			case UINT16:
				int us = bb.getShort() & 0xffff;
				paramList[idx] = us;
				break;
			case INT8:
				byte b = bb.get();
				paramList[idx] = b;
				break;
			case UINT8:
				// Stored as Short so a raw byte -1 becomes 255.
				short ub = (short) (bb.get() & 0xff);
				paramList[idx] = ub;
				break;
			case BOOL:
				boolean val = bb.get() != 0;
				paramList[idx] = val;
				break;
			case STRING:
				int len = 0;
				int pos = bb.position();
				// Consumes bytes up to and including the terminator; with no zero byte this runs
				// into BufferUnderflowException.
				while (bb.get() != 0) {
					len++;
				}
				// Decodes from the backing array at the saved position, so the buffer must be
				// array-backed.
				paramList[idx] = new String(bb.array(), pos, len, StandardCharsets.US_ASCII);
				break;
			case PAGE256:
				// Always reads exactly 256 bytes regardless of the remaining data.
				byte[] page = new byte[PAGE_SIZE];
				bb.get(page);
				paramList[idx] = page;
				break;
			default:
				logger.severe("Unknown cmd param type: " + par.getType());
				break;
			}
			idx++;
		}
	}

	@Override
	public String getOperation() {
		// def is null only on an incoming message before deserialize.
		return (def == null ? "unknown" : def.getName());
	}

	public CommandDef getDefinition() {
		return def;
	}

	@Override
	public String toString() {
		final StringBuilder bld = new StringBuilder("[command: ");
		bld.append("connId:").append(Utilities.shortConnId(connId)).append(",seq:").append(this.sequence).append(",id:")
				.append(def.getId()).append(",name:").append(def.getName()).append(",[");
		// Taking the minimum keeps formatting within bounds if the array and definition disagree
		// in length.
		int max = Math.min(paramList.length, def.paramCount());
		for (int i = 0; i < max; ++i) {
			bld.append(def.getParam(i).toString()).append("=").append(paramList[i]);
			if (i < (max - 1)) {
				bld.append(", ");
			}
		}
		bld.append("]]");
		return bld.toString();
	}

	@Override
	public Command getPeer() {
		return peer;
	}

	@Override
	public void setPeer(IDeviceMessage peerP) {
		// Accepts only Command peers; any other IDeviceMessage causes a ClassCastException.
		this.peer = (Command) peerP;
	}

	public Object[] params() {
		return paramList;
	}

	@Override
	public boolean isSaveResult() {
		if (context == null) {
			return false;
		} else {
			return context.getBool("saveResult", false);
		}
	}

	@Override
	public void setSaveResult(boolean saveResultP) {
		this.context().put("saveResult", saveResultP);
	}

	@Override
	public Command createLostResponse(Object connIdP) {
		final Command answer;
		try {
			// Builds answer id 0x8c from the core set with no values; any build failure makes this
			// return null.
			answer = CommandBuilder.buildAnswer(CommandDefs.coreSet(), (short) 0x8c);
		} catch (IOException e) {
			return null;
		} catch (CommandException e) {
			return null;
		}
		// Copies sequence, client connection and saveResult from this request, links it as peer,
		// and sets "#lost" so isLostResponse and isError report true.
		answer.setSequence(this.getSequence());
		answer.setPeer(this);
		answer.setConnId(connIdP);
		answer.setClientConnId(this.getClientConnId());
		answer.setSaveResult(this.isSaveResult());
		answer.context().put("#lost", true);
		return answer;
	}

	@Override
	public void setRetryCount(int count) {
		this.retryCount = count;
	}

	@Override
	public int getRetryCount() {
		return this.retryCount;
	}

	@Override
	public long getReceivedTimeMs() {
		return this.receivedTimeMs;
	}

	@Override
	public void setReceivedTimeMs(long t) {
		this.receivedTimeMs = t;
	}

	@Override
	public long getSentTimeMs() {
		return this.sentTimeMs;
	}

	@Override
	public void setSentTimeMs(long t) {
		this.sentTimeMs = t;
	}

	@Override
	public boolean isMailNotify() {
		// Returns false for exactly four ids and true for every other id.
		return this.getId().shortValue() != 0x131 && this.getId().shortValue() != 0x12f
				&& this.getId().shortValue() != 0x132 && this.getId().shortValue() != 0x133;
	}
}
