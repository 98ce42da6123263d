package psi.bioreactor.message.command;

import java.io.IOException;
import java.nio.BufferUnderflowException;
import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Receiver;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;

/**
 * Processes incoming commands.
 * Protocol format overview:<br>
 * - int     header<br>
 * - short   sequence number that identifies commands or answers<br>
 * - short   command data length<br>
 * - byte[]  command data<br>
 * - byte    XOR checksum that is XOR-ed with every other single byte of message, including <br>
 *           header, sequence number, length and command byte array.<br>
 */
public class CommandDataProcessor implements DataProcessor {
    /** STATE: starting a new command processing */
    private static final int STAGE_NEXT = 1;
    /** STATE: searching the header byte-array */
    private static final int STAGE_HEADER = 2;
    /** STATE: incoming data */
    private static final int STAGE_DATA = 3;
    /** Maximum command length. */
    private static final int MAX_CMD_LEN = 300;
    
    private static final Logger logger = Logger.getLogger(CommandDataProcessor.class.getName());
    
    /**
     * Bytes needed before the current stage can go on: 8 while searching the header, then the
     * command length plus one checksum byte.
     */
    private int expected;
    private int stage = STAGE_NEXT;
    /**
     * The bytes are sign-extended into this int, so it always equals the sign-extended XOR of the
     * bytes and compares directly with the stored byte: 0x80 ^ 0x01 gives -127, as does the byte
     * 0x81.
     */
    private int crc;
    private Command cmd;
    private int cmdLen;
    private CommandDefSet supported;

    private Receiver<Command> receiver;

    public CommandDataProcessor(Receiver<Command> receiver) {
        this.receiver = receiver;
        // If the base set fails to parse, supported stays null.
        try {
            supported = CommandDefs.baseSet();            
        } catch (IOException e) {
            logger.severe("Core commands set not parsed.");
        }
    }
        
    public CommandDataProcessor(Receiver<Command> receiver, CommandDefSet supported) {
        this.receiver = receiver;
        this.supported = supported;
    }

    @Override
    public int getExpected() {
        return expected;
    }
    
    /**
     * Takes effect from the next header. A command already begun keeps the set it was created
     * with.
     */
    public void setSet(CommandDefSet supportedP) {
        this.supported = supportedP;
    }
    
    @Override
    public void incommingData(Object connId, ByteBuffer bb) throws MessageException {
        if (logger.isLoggable(Level.FINEST)) {
            logger.finest(connId + " incoming data: " + bb);
        }
        
        // Loops while whole commands complete, so one buffer can deliver several. A partial frame
        // returns with the state kept.
        do {
            if (stage==STAGE_NEXT) {
                beginNew();
                stage = STAGE_HEADER;
            }

            if (stage==STAGE_HEADER) {
                if (bb.remaining()<expected) {
                    // Enough data for detecting header are not available
                    return;
                }
                // search the input for the header
                boolean found = false;
                int pos = bb.position();
                // Non-matching bytes are consumed one by one. If no header is found, fewer than 8
                // bytes are left unread.
                while (bb.remaining()>=expected) {
                    int hdrVal = bb.getInt(pos);
                    if (hdrVal==1347702086) {
                        found = true;
                        break;
                    }
                    byte skip = bb.get();
                    pos++;
                    if (logger.isLoggable(Level.FINE)) {
                        logger.fine(connId + " stage: searching header: skip=" + skip);
                    }
                }

                if (!found) {
                    return;
                }

                // Moves past the 4 header bytes.
                bb.position(pos+4);
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(connId + " stage:3 found packet hdr");
                }

                // read command sequence id
                short seq = bb.getShort();

                cmd = new Command(supported, null, seq);

                // Must run before expected is reassigned below. It still holds 8, which covers the
                // header, sequence and length.
                for (int i=0; i<expected; i++) {
                    crc ^= bb.get(pos+i);
                }

                cmdLen = bb.getShort();
                if (cmdLen < 0 || cmdLen > MAX_CMD_LEN) {
                    throw new MessageException(connId + " invalid command length: " + cmdLen);
                }
                // command data + one byte checksum
                expected = cmdLen + 1;

                stage = STAGE_DATA;
            }

            if (stage==STAGE_DATA) {
                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(connId + " stage:1 expected:" + expected + " bb:" + bb);
                }

                // The header is already consumed and its checksum is kept in crc, so the next call
                // resumes here.
                if (bb.remaining()<expected) {
                    // Enough data for full command is not available
                    return;
                }

                int pos = bb.position();
                // Absolute reads leave the position at the start of the data for deserialize.
                for (int i=0; i<cmdLen; i++) {
                    crc ^= bb.get(pos+i);
                }

                byte savedCrc = bb.get(pos+cmdLen);
                if (crc != savedCrc) {
                    throw new MessageException(connId + " CRC does not match: " +
                                               "expected=" + crc + " found=" + savedCrc + 
                                               " seq:" + cmd.getSequence());
                }
                
                try {
                    cmd.deserialize(bb);
                    // Commands with a non-negative id must match the declared length
                    if ((cmd.getId() >= 0) && (cmdLen != cmd.length())) {
                        cmd = createErrorCommand(connId, (short) 201);    
                    }
                } catch (CommandUnsupportedException e) {                    
                    // check that the command data fits into the buffer
                    int newPos = pos + cmdLen;
                    // A newPos below pos means the int sum wrapped around.
                    if ((newPos <pos) || (newPos >= bb.limit())) {
                        throw new MessageException(e);
                    }
                    cmd = createErrorCommand(connId, (short) 200);                    
                } catch (BufferUnderflowException e) {                    
                    // Data shorter than its definition gets the same error id as a length
                    // mismatch.
                    cmd = createErrorCommand(connId, (short) 201);
                }

                if (logger.isLoggable(Level.FINEST)) {
                    logger.finest(connId + " incoming command: " + cmd);
                }

                // The value is null when building the error reply failed. Parsing still continues.
                if (cmd!=null) {
                    receiver.receivedMessage(connId, cmd);
                }
                    
                // Continue parsing of the incoming buffer.
                stage = STAGE_NEXT;
            }

            // receive next data (potentially the whole thing
            // will not be available yet -> return)
        } while (stage==STAGE_NEXT);
    }

    /**
     * Clients build an answer with the given id, servers an unknown command. The reply reuses the
     * failed command's sequence, so cmd must already be set.
     */
    private Command createErrorCommand(Object connId, short id) {
        Command errCmd = null; 
        try {
            if (supported.isClient()) {
                errCmd = CommandBuilder.buildAnswer(supported, id);
            } else {
                errCmd = new Command(CommandDefs.UNKNOWN_CMD);
            }
        } catch (CommandException e) {
            logger.log(Level.SEVERE, "Unexpected", e);
        }
        if (errCmd!=null) {
            errCmd.setSequence(cmd.getSequence());
            logger.severe(connId + " data processor error: " + 
                          "seq=" + cmd.getSequence() + " id=" + id);
        }
        return errCmd;
    }
    
    /** Watch incoming data. */
    private void beginNew() {
        // minimum length is the full header
        expected = 8;
        crc = 0;
        cmd = null;
    }
    
    /** Reset processor state in case the protocol was broken. */
    @Override
    public void reset() {
        // Same as the STAGE_NEXT path: fresh state and a header search.
        beginNew();
        stage = STAGE_HEADER;
    }
}
