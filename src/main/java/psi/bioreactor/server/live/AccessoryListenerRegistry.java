/*
 * Keeps accessory listeners in a Swing EventListenerList and gives a change event to each listener
 * whose key pattern matches the accessory.
 */
package psi.bioreactor.server.live;

import javax.swing.event.EventListenerList;

import psi.bioreactor.core.communication.dispatch.ListenerRegistry;
import psi.bioreactor.core.scripting.accessories.AccessoryEvent;
import psi.bioreactor.core.scripting.accessories.AccessoryListener;
import psi.bioreactor.core.scripting.accessories.IAccessory;

/**
 * The accessory listeners of a group. A listener hears the accessories whose key matches its
 * pattern, or every accessory when it has none.
 */
public class AccessoryListenerRegistry extends EventListenerList implements ListenerRegistry<AccessoryListener> {

	public void notifyChanged(IAccessory acc, int expTimeSec, double value) {
		// One event object is built and shared by every matching listener.
		AccessoryEvent evt = new AccessoryEvent(acc, expTimeSec, value);
		for (AccessoryListener listener : getListeners(AccessoryListener.class)) {
			// matches() needs the whole key to fit the pattern, not just a part of it; a null
			// pattern takes every accessory.
			if (listener.getPattern() == null || listener.getPattern().matcher(acc.getKey()).matches()) {
				listener.accessoryChanged(evt);
			}
		}
	}

	@Override
	public void addListener(AccessoryListener listener) {
		add(AccessoryListener.class, listener);
	}

	@Override
	public void removeListener(AccessoryListener listener) {
		remove(AccessoryListener.class, listener);
	}

	@Override
	public synchronized void removeAllListeners() {
		// getListeners returns a fresh array, so removing listeners while looping over it is
		// allowed.
		for (AccessoryListener listener : getListeners(AccessoryListener.class)) {
			remove(AccessoryListener.class, listener);
		}
	}
}
