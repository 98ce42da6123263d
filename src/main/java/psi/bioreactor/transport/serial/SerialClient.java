/*
 * Serial-port transport for a single port. startup creates a SerialConnection on first use, with a
 * processor from the configured factory, opens it, and emits "created" and "connected" status
 * events to listeners. Baud-rate changes from setProperty or tryNextSpeed are only recorded and
 * flagged; sendData applies the pending rate to the open port before writing. Every send,
 * including the broadcast variants, goes to this one port whatever connection id is given.
 */
package psi.bioreactor.transport.serial;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Collection;
import java.util.Collections;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import jssc.SerialPortException;
import jssc.SerialPortList;

import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.dispatch.StatusListenerRegistry;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.message.MessageProcessorFactory;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;

public class SerialClient implements Transport {

    private final static Logger logger = Logger.getLogger(SerialClient.class.getName());

    private SerialConnection serPort;
    private MessageProcessorFactory factory;
    private String portName;
    private ModuleState state;

    /**
     * The pending speed and its flag are written by property and retry calls and consumed by
     * sendData; volatile makes those writes visible across threads.
     */
    private volatile int speed;
    /**
     * 14400 × 8 = 115,200, the highest rate tryNextSpeed will pick unless changed through
     * setProperty.
     */
    private int maxSpeed = 14400 * 8;
    /**
     * Also the rate SerialConnection applies on each open, read through
     * getProperty("default-speed").
     */
    private int defaultSpeed = 9600;
    private volatile boolean speedChanged;

    private final StatusListenerRegistry listeners;

    public SerialClient(String portName) {
        this.portName = portName;
        this.state = ModuleState.CREATED;
        this.listeners = new StatusListenerRegistry();
    }

    @Override
    public String getKey() {
        // The key combines a prefix with the port name, e.g. port COM3 gives ser-COM3.
        return "ser-" + portName;
    }

    @Override
    public Object getConnId() {
        return portName;
    }

    @Override
    public String getName() {
        return "serial";
    }

    @Override
    public Collection<Object> connIds() {
        return Collections.singletonList(getConnId());
    }

    @Override
    public ModuleState state() {
        return state;
    }

    @Override
    public void addListener(StatusListener listener) {
        listeners.addListener(listener);
    }

    @Override
    public void removeListener(StatusListener listener) {
        listeners.removeListener(listener);
    }

    @Override
    public void removeAllListeners() {
        listeners.removeAllListeners();
    }

    @Override
    public void notifyChanged(StatusEvent evt) {
        listeners.notifyChanged(evt);
    }

    /**
     * Lists serial port names, optionally filtered by search path and name pattern.
     * A null pattern yields no ports; an empty pattern disables filtering.
     */
    public static String[] getPortNames(String path, Pattern pattern) {
        if (pattern == null) {
            return new String[] {};
        }
        final String[] portNames;
        if (pattern.toString().isEmpty()) {
            // A null path selects the jssc overloads that take no search path.
            if (path == null) {
                portNames = SerialPortList.getPortNames();
            } else {
                portNames = SerialPortList.getPortNames(path);
            }
        } else {
            if (path == null) {
                portNames = SerialPortList.getPortNames(pattern);
            } else {
                portNames = SerialPortList.getPortNames(path, pattern);
            }
        }
        return portNames;
    }

    @Override
    public void startup() throws ModuleException {
        logger.info("Serial client startup: " + portName + "...");

        // If connect throws, the state stays START_PENDING and no "connected" event is sent.
        state = ModuleState.START_PENDING;

        notifyChanged(new StatusEvent(this, "created", portName));

        connect();

        notifyChanged(new StatusEvent(this, "connected", portName));

        state = ModuleState.STARTED;
        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Serial Client port created : " + portName);
        }
    }

    @Override
    public void shutdown() throws ModuleException {
        logger.info("Serial client shutdown...");
        state = ModuleState.STOP_PENDING;

        try {
            disconnect();

            notifyChanged(new StatusEvent(this, "destroyed", portName));

        } catch (ModuleException ex) {
            logger.log(Level.SEVERE, "Serial port exception", ex);
            throw ex;
        } finally {
            // STOPPED is set even when disconnect fails, so later sendData calls are rejected.
            state = ModuleState.STOPPED;
        }
    }

    @Override
    public void connect() throws ModuleException {
        // The connection is built once and reused by later connect and reconnect calls, keeping
        // the same processor.
        if (serPort == null) {
            if (factory == null) {
                // setMessageProcessorFactory must be called before the first connect or startup.
                throw new ModuleException("Message processor factory not set: " + getKey());
            }

            logger.info("Creating serial port: " + portName + "...");
            serPort = new SerialConnection(portName, factory.createProcessor(), this);

        }

        serPort.startup();
    }

    @Override
    public void disconnect() throws ModuleException {
        if (serPort != null) {
            serPort.shutdown();
            speedChanged = true;//reapply the speed on the next send after reconnecting
        }
    }

    @Override
    public void reconnect() throws ModuleException {
        disconnect();
        connect();
    }

    @Override
    public void sendData(Object connId, ByteBuffer bb) throws IOException, InterruptedException {
        // The caller hands over a buffer in write mode; flip switches it so the bytes written so
        // far, from zero to the old position, are sent.
        bb.flip();

        // The pending speed is applied before the stopped check and before the write, so the first
        // bytes after a change already go out at the new rate.
        updateSpeed(connId);
        
        if (state == ModuleState.STOP_PENDING || state == ModuleState.STOPPED) {
            throw new IOException("Serial reader not running");
        }

        if (logger.isLoggable(Level.FINEST)) {
            logger.log(Level.FINEST, "Serial client writing to: " + connId + " (" + bb + ")");
        }

        try {
            // Only the first write after the port closes raises a SerialPortException, reported
            // here as an IOException; later writes to a closed port are dropped by
            // SerialConnection without an error.
            serPort.writeData(bb);
        } catch (SerialPortException ex) {
            throw new IOException(ex);
        } catch (InterruptedException ex) {
            throw ex;
        } catch (Exception ex) {
            logger.severe("Unexpected exception sending data: " + ex);
            throw ex;
        }
    }

    @Override
    public void sendDataToAll(ByteBuffer bb) throws IOException, InterruptedException {
        logger.warning("send to all not supported");
        sendData(portName, bb);
    }

    @Override
    public void sendDataToAllBut(Object excludeConnId, ByteBuffer bb) throws IOException, InterruptedException {
        logger.warning("send to all not supported");
        sendData(portName, bb);
    }

    /**
     * Applies a pending speed change to the open port before data is sent.
     */
    private void updateSpeed(Object connId) throws IOException {
        // If the port is closed or no speed was requested, the flag stays set and the change is
        // tried again on a later send.
        if (speedChanged && speed != 0 && serPort.isOpened()) {
            try {
                serPort.setParams(speed);
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Speed changed on port " + connId + " to " + speed);
                }
            } catch (SerialPortException e) {
                throw new IOException("Cannot change speed on port " + connId + " to " + speed + ": " + e);
            } finally {
                // Cleared even when setting fails, so a rejected speed is not retried until a new
                // request comes.
                speedChanged = false;
            }
        }
    }

    @Override
    public void setMessageProcessorFactory(MessageProcessorFactory factory) {
        this.factory = factory;
    }

    /**
     * Only records the request; no port I/O happens until the next send.
     */
    private void changeSpeed(int newSpeed) {
        speed = newSpeed;
        speedChanged = true;
    }

    @Override
    public void setProperty(Object connId, String name, Object value) throws ModuleException {
        switch (name) {
            case "speed":
                // The value must be a Number, or a ClassCastException results; unknown property
                // names are ignored.
                int newSpeed = ((Number) value).intValue();
                logger.info("Speed change request on port " + portName + " to " + newSpeed);
                changeSpeed(newSpeed);
                break;
            case "max-speed":
                maxSpeed = ((Number) value).intValue();
                break;
            case "default-speed":
                defaultSpeed = ((Number) value).intValue();
                break;
            default:
                break;
        }
    }

    @Override
    public Object getProperty(Object connId, String name) {
        switch (name) {
            case "speed":
                // Reports the rate last applied on the port, not a pending request.
                return serPort.getSpeed();
            case "max-speed":
                return maxSpeed;
            case "default-speed":
                return defaultSpeed;
            default:
                return null;
        }
    }

    @Override
    public DataProcessor getProcessor(Object connId) {
        return serPort.getProcessor();
    }

    @Override
    public boolean tryNextSpeed() {
        // Cycles 9600 to 115200 to 19200 to 9600, then clamps between defaultSpeed and maxSpeed;
        // with the defaults, 9600 becomes 115200 and 19200 becomes 9600, while any other rate is
        // only clamped, so a current -1 becomes 9600.
        int s = serPort.getSpeed();

        int newSpeed = s;
        switch (s) {
            case jssc.SerialPort.BAUDRATE_9600:
                newSpeed = jssc.SerialPort.BAUDRATE_115200;
                break;
            case jssc.SerialPort.BAUDRATE_19200:
                newSpeed = 9600;
                break;
            case jssc.SerialPort.BAUDRATE_115200:
                newSpeed = jssc.SerialPort.BAUDRATE_19200;
                break;
            default:
                break;
        }

        if (newSpeed < defaultSpeed) {
            newSpeed = defaultSpeed;
        }
        if (newSpeed > maxSpeed) {
            newSpeed = maxSpeed;
        }

        // True only when a different rate was requested, which takes effect on the next sendData.
        // With defaultSpeed raised to 19200, a current 19200 maps to 9600, is clamped back to
        // 19200, and false is returned.
        final boolean ret = s != newSpeed;
        if (ret) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Trying speed: " + newSpeed);
            }
            changeSpeed(newSpeed);
        }
        return ret;
    }
}
