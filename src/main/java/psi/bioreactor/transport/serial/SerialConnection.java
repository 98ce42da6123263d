/*
 * Owns one jssc SerialPort for a transport. startup closes any stale handle, opens and purges the
 * port, registers SerialPortEventListenerImpl for received characters, CTS changes and errors,
 * then applies the transport's "default-speed" with 8 data bits, 1 stop bit and no parity.
 * writeData sends a buffer's remaining bytes and reports a closed port only on the first write
 * after it closed. On a failed open the port is closed again, and for jssc errors a "destroyed"
 * status event is raised on the transport.
 */
package psi.bioreactor.transport.serial;

import java.nio.ByteBuffer;
import java.util.logging.Level;
import java.util.logging.Logger;

import jssc.SerialPort;
import jssc.SerialPortException;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.Module;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;

/**
 * Serial port connection which sends and receives data through jssc.
 */
class SerialConnection implements Module {

    private final static Logger logger = Logger.getLogger(SerialConnection.class.getName());

    static final int CTS_ON = 1;
    static final int CTS_OFF = 0;

    private final SerialPort jsscPort;
    private DataProcessor processor;
    /**
     * The rate last applied; set to -1 on each open so setParams always reaches jssc after a
     * reopen.
     */
    private int currentSpeed;
    private Transport transport;
    private ModuleState state;
    /**
     * The open state seen by the last write or by startup, used to detect the change from open to
     * closed.
     */
    private volatile boolean wasOpen;

    public SerialConnection(String portName, DataProcessor processor, Transport transport) {
        this.jsscPort = new SerialPort(portName);
        this.processor = processor;
        this.transport = transport;
        this.state = ModuleState.CREATED;
    }

    @Override
    public String getKey() {
        return jsscPort.getPortName();
    }

    @Override
    public ModuleState state() {
        return state;
    }

    public DataProcessor getProcessor() {
        return processor;
    }

    public Transport getTransport() {
        return transport;
    }

    byte[] readBytes(int toRead) throws SerialPortException {
        return jsscPort.readBytes(toRead);
    }

    public void writeData(ByteBuffer bb) throws SerialPortException, InterruptedException {
        final boolean isOpen = jsscPort.isOpened();

        // Example: the port was open at startup and is now closed, so the first write throws and
        // records false; each later write returns at the check below without sending. If the port
        // opens again, the flag just follows.
        if (wasOpen != isOpen) {
            wasOpen = isOpen;
            if (!isOpen) {
                logger.warning("Serial client write failed: Port is NOT OPENED: " + getPortName());
                throw new SerialPortException(getPortName(), "SerialConnection.writeData", "Port not opened");
            }
        }

        if (!isOpen) {
            return;
        }

        byte[] data = new byte[bb.remaining()];
        bb.get(data);
        jsscPort.writeBytes(data);
    }

    public boolean isOpened() {
        return jsscPort.isOpened();
    }

    @Override
    public void startup() throws ModuleException {
        logger.info("Opening serial port: " + jsscPort.getPortName());

        try {
            try {
                jsscPort.closePort(); // to prevent "Port already opened" exception - can cause "Port not opened" & "Can't set mask"
            } catch (jssc.SerialPortException e) {
                //Ignore the errors expected when the port was not open
                if (!"Port not opened".equals(e.getExceptionType())
                        && !"Can't set mask".equals(e.getExceptionType())) {

                    throw e;
                }
            }

            jsscPort.openPort();
            // Discards stale input and output so no bytes from before the open are read or sent.
            jsscPort.purgePort(jssc.SerialPort.PURGE_RXABORT | jssc.SerialPort.PURGE_RXCLEAR | jssc.SerialPort.PURGE_TXABORT | jssc.SerialPort.PURGE_TXCLEAR);

            currentSpeed = -1; //reinit speed

            final int mask = jssc.SerialPort.MASK_RXCHAR | jssc.SerialPort.MASK_CTS | jssc.SerialPort.MASK_ERR;
            // Refreshed on each open so the next write compares against the newly opened state.
            wasOpen = jsscPort.isOpened();
            jsscPort.addEventListener(new SerialPortEventListenerImpl(this, transport), mask);

            //Speed is set after the listener is registered
            final int speed = (int) transport.getProperty(getPortName(), "default-speed");
            logger.info("Configuring serial speed on " + jsscPort.getPortName() + ": " + speed);
            setParams(speed);

            logger.info("Serial port is opened: " + jsscPort.getPortName() + " speed: " + this.currentSpeed);

        } catch (jssc.SerialPortException e) {
            // An already-open port is only logged; the method still goes on to mark the connection
            // STARTED.
            if ("Port already opened".equals(e.getExceptionType())) {
                logger.warning("Serial port already opened: " + jsscPort.getPortName());
            } else {
                logger.severe("Exception opening serial port: " + jsscPort.getPortName() + ": " + e);
                // Closed before the event and the exception so the port is not left open after a
                // half-done start.
                closeAfterFailedStartup();
                transport.notifyChanged(new StatusEvent(transport, "destroyed", jsscPort.getPortName()));

                throw new ModuleException(e.getMessage());
            }
        } catch (Exception e) {
            logger.log(Level.SEVERE, "Unexpected exception opening serial port: " + jsscPort.getPortName(), e);
            closeAfterFailedStartup();
            // Unlike the jssc branch, no "destroyed" event is emitted for other exceptions.
            throw new ModuleException(e);
        }
        state = ModuleState.STARTED;
    }

    @Override
    public void shutdown() throws ModuleException {
        logger.info("Closing serial port: " + jsscPort.getPortName());

        // jssc errors while closing are logged by type and the state still becomes STOPPED; any
        // other exception leaves the state unchanged and is rethrown as a ModuleException.
        try {
            jsscPort.closePort();
        } catch (jssc.SerialPortException ex) {
            String msg = ex.getExceptionType();
            if ("Port busy".equals(msg)) {
                logger.severe("Serial port busy: " + jsscPort.getPortName());
            } else if ("Port not opened".equals(msg)) {
                logger.severe("Serial port couldn't be closed: " + jsscPort.getPortName());
            } else if ("Can't set mask".equals(msg)) {
                logger.severe("The device cable has been probably unplugged " + jsscPort.getPortName());
            } else {
                logger.severe(ex.toString());
            }
        } catch (Exception ex) {
            logger.severe("Unexpected exception closing port: " + jsscPort.getPortName() + ": " + ex);
            throw new ModuleException(ex);
        }
        state = ModuleState.STOPPED;
    }

    private void closeAfterFailedStartup() {
        try {
            if (jsscPort.isOpened()) {
                jsscPort.closePort();
            }
        } catch (SerialPortException ex) {
            logger.log(Level.WARNING, "Serial port couldn't be closed: " + jsscPort.getPortName(), ex);
        }
    }

    public String getPortName() {
        return jsscPort.getPortName();
    }

    public void setParams(int speed) throws jssc.SerialPortException {
        // Skips the jssc call when the rate is unchanged; e.g. after a reopen currentSpeed is -1,
        // so setParams(9600) configures the port and stores 9600, and a second setParams(9600)
        // does nothing. Non-positive rates are passed to jssc but never stored.
        if (currentSpeed != speed) {
            jsscPort.setParams(speed,
                    jssc.SerialPort.DATABITS_8,
                    jssc.SerialPort.STOPBITS_1,
                    jssc.SerialPort.PARITY_NONE);

            if (speed > 0) {
                currentSpeed = speed;
            }
        }
    }

    public int getSpeed() {
        return currentSpeed;
    }
}
