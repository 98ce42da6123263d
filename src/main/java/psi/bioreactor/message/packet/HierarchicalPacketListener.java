/*
 * Builds a tree of listeners, each keyed by a component name, and routes packets through it by
 * their path. A listener constructed with a parent registers itself in the parent's sub-listener
 * set and copies the parent's invoke mode. inspectMessage consumes one path component per level,
 * and the listener reached when the path runs out receives the packet. Open and close notices
 * travel through the same tree, with children notified before the node itself.
 */
package psi.bioreactor.message.packet;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import psi.bioreactor.core.communication.message.InvokeMode;
import psi.bioreactor.core.communication.message.MessageListener;

public abstract class HierarchicalPacketListener implements
		MessageListener<Packet> {
	protected InvokeMode invokeMode = InvokeMode.CURRENT_THREAD;
	protected String component;
	private HierarchicalPacketListener parentListener;
	private final Set<HierarchicalPacketListener> subListeners;

	/**
	 * 
	 * @param component
	 *            If a listener is provided, then the component needs to be the
	 *            id of the listener component.
	 */
	public HierarchicalPacketListener(String component,
			HierarchicalPacketListener parentListener) {
		this.component = component;
		this.parentListener = parentListener;
		// A copy-on-write set lets listeners be added or removed while a dispatch loop is
		// iterating, and it ignores a listener added twice, so calling addToParent after
		// construction does not duplicate it.
		subListeners = new CopyOnWriteArraySet<>();
		if (parentListener != null) {
			parentListener.addSubListener(this);
			invokeMode = parentListener.getInvokeMode();
		}
	}

	public HierarchicalPacketListener(String component, InvokeMode invokeMode) {
		this(component, (HierarchicalPacketListener) null);
		this.invokeMode = invokeMode;
	}

	public InvokeMode getInvokeMode() {
		return invokeMode;
	}
	
	public void removeFromParent() {
		if(parentListener != null) {
			parentListener.removeSubListener(this);
		}
	}
	
	public void addToParent() {
		if(parentListener != null) {
			parentListener.addSubListener(this);
		}
	}
	
	public String getComponent() {
		return component;
	}

	public final List<String> path() {
		List<String> path = new ArrayList<>();
		pathInt(path);
		return path;
	}

	/**
	 * Recurses to the root first so that components come out root-first; the root's component is
	 * added only when it is non-empty. For example, a root with "" and children "reactor" then
	 * "pump" gives [reactor, pump].
	 */
	private void pathInt(List<String> path) {
		String comp = getComponent();
		if (parentListener == null) {
			if (comp != null && !comp.isEmpty()) {
				path.add(comp);
			}
		} else {
			parentListener.pathInt(path);
			path.add(comp);
		}
	}

	public final void addSubListener(HierarchicalPacketListener listener) {
		subListeners.add(listener);
	}

	public final void removeSubListener(HierarchicalPacketListener listener) {
		subListeners.remove(listener);
	}

	protected final boolean matches(String comp) {
		return comp.equals(getComponent());
	}

	@Override
	public final boolean interested(Packet in) {
		return interested(in, in.getPath(), 0);
	}

	/**
	 * 
	 * @param idx Points to the last matched component (the listener this call refers to)
	 */
	private boolean interested(Packet in, String[] components, int idx) {
		return idx >= components.length;
	}

	/**
	 * For the path [a, b], the root at idx 0 forwards to each child named a with idx 1. That child
	 * forwards to its own child named b with idx 2, and because 2 equals the path length, that
	 * listener's receivedMessage runs. If no sub-listener matches, nothing receives the packet.
	 */
	protected void inspectMessage(Packet in, String[] components, int idx) {
		if (interested(in, components, idx)) {
			receivedMessage(in);
		} else {
			for (HierarchicalPacketListener subListener : subListeners) {
				if (subListener.matches(components[idx])) {
					subListener.inspectMessage(in, components, idx + 1);
				}
			}
		}
	}

	/**
	 * Children are closed depth first before this node's own onClose runs.
	 */
	public final void closed(Object connId) {
		for (HierarchicalPacketListener subListener : subListeners) {
			subListener.closed(connId);
		}
		onClose(connId);
	}

	public abstract void onClose(Object connId);

	public final void opened(Object connId) {
		for (HierarchicalPacketListener subListener : subListeners) {
			subListener.opened(connId);
		}
		onOpen(connId);
	}

	public abstract void onOpen(Object connId);
}
