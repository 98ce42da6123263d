package psi.bioreactor.server.accessories;

import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * An accessory whose hardware can be suspended and resumed. The suspend and resume calls take the
 * uptime so the suspended time can be accumulated. Checkers skip accessories that report
 * themselves suspended.
 */
public interface ISuspendableAccessory extends IServerAccessory
{
	/**
	 * Checks if the accessory should be resumed before calling recordingStart.
	 */
	boolean isResumeBefore();

	/**
	 * Accessors for the suspended field that specifies if the hardware
	 * suspension has been requested.
	 * 
	 * @return True, if the accessory should already be suspended.
	 */
	@Override
	boolean isSuspended();

	/**
	 * An accessory function to accumulate the total time it has been in
	 * suspended state.
	 * 
	 * @return The total time in suspend in seconds.
	 */
	int getSuspendedTimeSec();

	/**
	 * Forces the suspension of the hardware and records the time it has been
	 * suspended.
	 * 
	 * @param upTimeSec
	 *            The time the suspension is requested
	 * @param notify
	 *            Whether to notify client about that change
	 */
	void suspend(int upTimeSec, boolean notify);

	/**
	 * Resumes the proper functionality of the hardware if it was suspended. If
	 * the hardware was not suspended, this call does nothing.
	 * 
	 * @param upTimeSec
	 *            The time for resume
	 * @param notify
	 *            Whether to notify client about that change
	 */
	void resume(int upTimeSec, boolean notify);
}
