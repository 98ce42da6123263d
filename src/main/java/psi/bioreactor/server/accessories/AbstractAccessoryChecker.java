package psi.bioreactor.server.accessories;

import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * A checker of some condition of an accessory. The class calls abstract methods
 * that define this condition and what to send to user if it is true or false
 * also.
 */
public abstract class AbstractAccessoryChecker
{
	private static final Logger logger = Logger.getLogger(AbstractAccessoryChecker.class.getName());

	abstract public boolean isAccessoryOk(IServerAccessory acc);

	/**
	 * Creates an e-mail message for user if the condition of the accessory has
	 * changed.
	 * 
	 * @param acc
	 *            The accessory.
	 * @param isOk
	 *            The accessory condition. If true, the sent message is volatile
	 *            and informative (the accessory has recovered). If false, the
	 *            sent message is urgent and warning (the accessory has changed
	 *            to abnormal condition).
	 * @return The e-mail message.
	 */
	protected abstract String createMessage(IServerAccessory acc, boolean isOk);

	/**
	 * Checks the accessories condition and sends a message to user if condition
	 * has changed.
	 * 
	 * @param upTimeSec
	 *            The time of the change acknowledged.
	 * @param acc
	 *            The accessory which condition should be checked.
	 * @param wasOk
	 *            The previous accessory condition.
	 */
	public void checkAccessory(int upTimeSec, IServerAccessory acc, boolean wasOk)
	{
		// Do nothing if the license is not set up for this feature
		if (!Server.hasFeature(Feature.EXP_ACC_NOTIFY))
			return;
		// Do nothing if the accessory has been suspended
		if (acc.isSuspended())
			return;
		// A notification is sent only on a transition. An unchanged condition, a missing license
		// or a suspended accessory sends nothing. The previous condition comes from the caller and
		// is not stored here.
		boolean isOk = isAccessoryOk(acc);
		if (wasOk && !isOk)
			failed(acc);
		else if (!wasOk && isOk)
			recovered(acc);
	}

	/**
	 * Handles the change to abnormal condition. Sends an urgent and warning
	 * message.
	 * 
	 * @param acc
	 *            The accessory which condition has changed.
	 */
	protected void failed(IServerAccessory acc)
	{
		handleStateChange(acc, false);
	}

	/**
	 * Handles the recovery of the accessory. Sends a volatile and informative
	 * message.
	 * 
	 * @param acc
	 *            The accessory which condition has changed.
	 */
	protected void recovered(IServerAccessory acc)
	{
		handleStateChange(acc, true);
	}

	/**
	 * Common method for handling condition changes.
	 * 
	 * @param acc
	 *            The accessory
	 * @param isOk
	 *            The current condition
	 */
	private void handleStateChange(IServerAccessory acc, boolean isOk)
	{
		// The warning count rises on failure and falls on recovery, so a failure and its recovery
		// balance. This happens even when createMessage returns null.
		if (isOk)
			acc.decWarning();
		else
			acc.incWarning();
		String message = createMessage(acc, isOk);
		// A null message suppresses both the log entry and the mail.
		if (message != null)
		{
			logger.log(isOk ? Level.INFO : Level.WARNING, message);
			// Create the e-mail message
			IDevice dev = acc.getDevice();
			// The device's e-mail text is put in front of the message.
			String mail = dev.createEmailString() + message;
			// Send the message
			WatchDogEventType type = isOk ? WatchDogEventType.INFO : WatchDogEventType.WARNING;
			Server.getWatchDog().notifyUser("experiment", type, mail);
		}
	}

}
