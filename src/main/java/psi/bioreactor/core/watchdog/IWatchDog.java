/*
 * Module contract for a watchdog: register an id with or without a timeout, signal it alive,
 * unregister it, and push a typed user notification.
 */
package psi.bioreactor.core.watchdog;

import psi.bioreactor.core.module.Module;

public interface IWatchDog extends Module {
	void register(String id, long timeoutMs);
	void register(String id);

	void unregister(String id);

	void alive(String id);

	void notifyUser(String id, WatchDogEventType type, String msg);
}
