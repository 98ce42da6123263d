/*
 * Turns jssc serial port events for one SerialConnection into calls on its DataProcessor and into
 * log records. Received bytes are read from the connection into one 1024-byte little-endian buffer
 * that is kept across events. The buffer is handed to the processor once it holds at least the
 * processor's expected count, then compacted so unconsumed bytes wait for the next event. CTS
 * changes are logged with rate limiting, while error and other events are only logged.
 */
package psi.bioreactor.transport.serial;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPortEvent;
import jssc.SerialPortEventListener;
import jssc.SerialPortException;

import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.transport.Transport;

class SerialPortEventListenerImpl implements SerialPortEventListener {
    private static final Logger logger = Logger.getLogger(SerialPortEventListenerImpl.class.getName());
    private static final int EVENT_TIMEOUT_MS = 10*1000; // minimal interval between logged CTS events
    private static final int BUFF_CAPACITY = 1024;

    private final ByteBuffer bb;
    private final SerialConnection connection;

    private Transport transport;
    /**
     * Time of the last logged CTS event; because it starts at zero, the first CTS event is always
     * logged.
     */
    private long lastEventMs;
    /**
     * CTS events suppressed since the last logged one; the count is reported and reset with the
     * next logged event.
     */
    private int eventsCount;

    public SerialPortEventListenerImpl(SerialConnection connection, Transport transport) {
        this.connection = connection;
        this.transport = transport;
        bb = ByteBuffer.allocate(BUFF_CAPACITY);
        bb.order(ByteOrder.LITTLE_ENDIAN);
    }

    @Override
    public void serialEvent(SerialPortEvent event) {
        if (event.isRXCHAR()) {
            // For RXCHAR the event value is the number of bytes waiting in the port's input.
            int size = event.getEventValue();

            if (logger.isLoggable(Level.FINEST))
                logger.log(Level.FINEST, connection.getPortName() + " receive data: " + size);

            if (size > 0) {
               try {
                    DataProcessor processor = connection.getProcessor();
                    do {
                        // Reads no more than fits in the buffer. For example, 1500 waiting bytes
                        // and an empty buffer give a 1024-byte read, and after processing and
                        // compacting, the next pass reads the remaining 476.
                        final int toRead = Math.min(size, bb.remaining());
                        final byte[] buffer = connection.readBytes(toRead);
                        bb.put(buffer);
                        if (logger.isLoggable(Level.FINEST))
                            logger.log(Level.FINEST, connection.getPortName() + " put to bb: " + buffer.length);

                        // trigger processing only when we collected enough data
                        if (processor.getExpected() <= bb.position()) {
                            // Switches to read mode so the processor sees the collected bytes from
                            // the start; compact() below moves what it left unread to the front
                            // and returns to write mode.
                            bb.flip();
                            try {
                                // process data and manage buffer
                                processor.incommingData(event.getPortName(), bb);
                            } catch (MessageException ex) {
                                 // A parse error drops the processor's partial message state but
                                 // keeps the loop going, and unconsumed bytes are still compacted.
                                 logger.log(Level.SEVERE, "Error parsing data", ex);
                                 processor.reset();
                            } catch (Exception ex) {
                                 // Other failures reset the processor and are rethrown to the
                                 // outer handler, which discards every buffered byte.
                                 processor.reset();
                                 throw ex;
                            }
                            // remove processed data
                            bb.compact();
                        }
                        size -= toRead;
                    } while (size > 0);
                } catch (SerialPortException ex) {
                    logger.log(Level.SEVERE, "Serial port exception: " + event.getPortName(), ex);
                    // Clearing drops any partial data, so the next event starts from an empty
                    // buffer.
                    bb.clear();
                } catch (Exception ex) {
                    logger.log(Level.SEVERE, "Unexpected serial port exception: " + event.getPortName(), ex);
                    bb.clear();
                }
            }
        } else if (event.isCTS()) {
            long t = System.currentTimeMillis();
            // Logs at most one CTS event per 10 seconds. Events 3 s and 7 s after a logged one are
            // counted, and one 10.5 s after it is logged with suppressed=2.
            if (t - lastEventMs> EVENT_TIMEOUT_MS) {
                int ctsLine = event.getEventValue();
                // The event value is 1 when the CTS line is on.
                boolean ctsIsOn = ctsLine == 1;
                String onoffStr = ctsIsOn ? "ON" : "OFF";
                String suppStr = eventsCount>0 ? " suppressed=" + eventsCount : "";
                logger.severe("CTS - " + onoffStr + ": " + event.getPortName() + suppStr);
                eventsCount = 0;
                lastEventMs = t;
            }
            else {
                eventsCount++;
            }
        }
        else if (event.isERR()) {
            // For ERR the event value is a bit mask, logged in binary.
            logger.severe("Error serial event: " + event.getPortName()
                + " mask:" + Integer.toBinaryString(event.getEventValue()));
        }
        else if (logger.isLoggable(Level.FINE)) {
            logger.severe("Other serial event: " + event.getPortName()
                + " type:0x" + Integer.toHexString(event.getEventType()) + " value:" + event.getEventValue());
        }
    }
}
