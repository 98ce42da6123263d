package psi.bioreactor.server.live;

import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import psi.bioreactor.core.watchdog.WatchDogEventType;

/**
 * Timer which accounts for too long established or lost connection to device.
 */
final class DeviceConnectTimer {

    /**
     * Logger
     */
    private static final Logger logger = Logger.getLogger(Device.class.getName());

    /**
     * Threshold to consider that the device connect lasts too long (30 seconds).
     */
    static final long CONNECT_THRESHOLD_MS = 30_000;

    private static final Timer connectTimer = new Timer("dev-connect-timer", true);

    /**
     * Task running connectTimer schedule. Check if connection lasts long enough.
     */
    private volatile TimerTask connectTask;

    /**
     * Time of device connection (if 0 non-connected)
     */
    private volatile long connectTimeMs;
    /**
     * Time of last device disconnect (if 0 connected)
     */
    private long disconnectTimeMs;

    private Device<?, ?> device;

    DeviceConnectTimer(Device<?, ?> device) {

        this.device = device;
    }

    /**
     * Resets time of device connect
     */
    final void resetConnectTime() {
        connectTimeMs = 0;
    }

    /**
     * Resets time of device disconnect
     */
    final void resetDisconnectTime() {
        disconnectTimeMs = 0;
    }

    /**
     * Called when device connected.
     */
    final synchronized void connected(final String oldStatus) {

        connectTimeMs = System.currentTimeMillis();

        cancel();

        connectTask = new TimerTask() {

            @Override
            public void run() {

                long t = System.currentTimeMillis();
                // time passed can be a bit less..
                if (connectTimeMs > 0 && t - connectTimeMs >= CONNECT_THRESHOLD_MS - 10) {
                    device.sendStatusEmail(oldStatus, WatchDogEventType.INFO);
                }

                synchronized (DeviceConnectTimer.this) {
                    if (connectTask == this) {
                        connectTask = null;
                    }
                }
            }
        };

        connectTimer.schedule(connectTask, CONNECT_THRESHOLD_MS);
    }

    /**
     * Called when device disconnected.
     */
    final void disconnected(String oldStatus) {

        disconnectTimeMs = System.currentTimeMillis();

        // cancel any expiration
        cancel();

        if (disconnectTimeMs - connectTimeMs >= CONNECT_THRESHOLD_MS - 10) {
            device.sendStatusEmail(oldStatus, WatchDogEventType.SEVERE);
        }
    }

    final synchronized void cancel() {

        if (connectTask != null) {
            connectTask.cancel();
            connectTask = null;
        }
    }
}
