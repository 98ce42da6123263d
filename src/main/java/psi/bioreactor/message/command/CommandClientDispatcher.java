/*
 * Wires a command-protocol dispatcher onto one transport: the constructor builds a matcher, a
 * pinger, a receiver and a sender sharing the same connection id and queue capacity, then hands
 * transport, sender and receiver to the base class. Incoming answers pass through receivedMessage,
 * which intercepts ids 10000 and 10001 to pause or resume messaging for a connection and forwards
 * every other answer to the base dispatcher.
 */
package psi.bioreactor.message.command;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.DeviceMessageSender;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.dispatch.MessageMatcher;
import psi.bioreactor.core.communication.dispatch.MessageReceiver;
import psi.bioreactor.core.communication.dispatch.MessageSender;
import psi.bioreactor.core.communication.dispatch.Pinger;
import psi.bioreactor.core.communication.message.DataProcessor;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.core.watchdog.IWatchDog;

public class CommandClientDispatcher extends DispatcherBase<Command, Command> {

	private static final Logger logger = Logger.getLogger(CommandClientDispatcher.class.getName());
	/**
	 * Upper bound for a busy pause requested by the device, 70 seconds.
	 */
	private static final int MAX_BUSY_TIMEOUT_MS = 70000;

	private final CommandPinger pinger;
	private final Object connId;
	private final String key;

	public CommandClientDispatcher(Transport transport, IWatchDog dog) {
		// Uses the transport's connection id, derives the key from it, and passes a queue capacity
		// of -1.
		this(transport.getConnId(),
				"dispatcher-" + Utilities.shortConnId(transport.getConnId()),
				transport,
				dog, -1);
	}

	public CommandClientDispatcher(Object connId, String key, Transport transport, IWatchDog dog, int queueCapacity) {
		this.key = key;
		this.connId = connId;

		MessageMatcher matcher = new CommandMatcher();
		// One pinger instance is given to both receiver and sender, and busy/ready answers are
		// also reported to it.
		pinger = new CommandPinger(connId);
		MessageReceiver<Command> receiver =
				new MessageReceiver<>(transport.getKey(), matcher, pinger, dog, queueCapacity);
		MessageSender<Command> sender =
				new DeviceMessageSender<>(connId, transport,
						matcher, pinger, receiver, new CommandSequenceProvider(), dog, queueCapacity);

		initialize(transport, sender, receiver);
	}

	@Override
	public DataProcessor createProcessor() {
		return new CommandDataProcessor(this);
	}

	@Override
	public String getKey() {
		return key;
	}

	@Override
	protected Pinger<Command> getPinger() {
		return this.pinger;
	}

	@Override
	public Object getConnId() {
		return connId;
	}

	@Override
	public String getProtocol() {
		return Command.PROTOCOL;
	}

	private void busyX(Object connIdP, long timeoutMs) {
		final long realTimeoutMs;
		// Negative or too-large requests fall back to the maximum, e.g. -5 or 90000 both become
		// 70000.
		if (timeoutMs < 0L || timeoutMs > MAX_BUSY_TIMEOUT_MS) {
			logger.severe("Invalid busy timeout: " + connIdP + ": " + timeoutMs);
			realTimeoutMs = MAX_BUSY_TIMEOUT_MS;
		} else {
			realTimeoutMs = timeoutMs;
		}
		// The pause is passed to the base class as an absolute wall-clock deadline, not a
		// duration.
		final long pauseUntil = System.currentTimeMillis() + realTimeoutMs;
		busy(connIdP, pauseUntil);

		logger.fine(getKey() + " suspended " + connIdP);
	}

	private void readyX(Object connIdP) {
		ready(connIdP);
		logger.fine(getKey() + " resumed " + connIdP);
	}

	@Override
	public void receivedMessage(Object connIdP, Command answer) {
		if (answer.getId().shortValue() == 10000) {
			// busy <time to wait>: suspend messaging until ready is received or the timeout passes
			if (pinger != null) {
				pinger.receivedMessage(answer);
			}
			// The first parameter is taken as the wait in milliseconds.
			final int t = answer.getIntParam(0);
			busyX(connIdP, t);
		} else if (answer.getId().shortValue() == 10001) {
			// ready: resume messaging
			if (pinger != null) {
				pinger.receivedMessage(answer);
			}
			readyX(connIdP);
		} else {
			super.receivedMessage(connIdP, answer);
		}
	}
}
