/*
 * Asks the server subsystem to ping the registry on the watchdog pool, first one full period after
 * construction.
 */
package psi.bioreactor.server.watchdog;

import psi.bioreactor.server.Server;

class WebRegistryPinger extends WatchDogChecker {

    WebRegistryPinger(int periodMs) {
        super(false, periodMs, true);
    }

    @Override
    public void doCheck(WatchDog dog, long timeMs) {
        Server.getInstance().getServerSubSystem().pingRegistryWeb();
    }
}
