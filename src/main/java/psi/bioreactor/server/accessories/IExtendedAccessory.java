package psi.bioreactor.server.accessories;

import java.util.regex.Pattern;

import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * Extended methods for each {@link IServerAccessory}.
 */
public interface IExtendedAccessory extends IServerAccessory
{
	/**
	 * Gets the regex pattern for synchronization suspending of the accessory.
	 * 
	 * @return The pattern used for sending a suspending message.
	 */
	public Pattern getSuspendPattern();

	/**
	 * Finds out if the accessory has an action to record in a certain second
	 * time point or not according to accessory unique configuration.
	 * 
	 * @param isFirst
	 *            If this is start of recording
	 * @param upTimeSec
	 *            The current time
	 * @param startTimeSec
	 *            The start of recording
	 * @param actionTimeSec
	 *            The point time of checked action
	 * @param config
	 *            The protocol configuration
	 * @return True, if the action should be done, false otherwise.
	 */
	public boolean recordingActionExpected(boolean isFirst, int upTimeSec, int startTimeSec, int actionTimeSec, ProtoConfig config);
}
