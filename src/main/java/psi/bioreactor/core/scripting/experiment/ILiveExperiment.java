package psi.bioreactor.core.scripting.experiment;

import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.core.watchdog.WatchDogEventType;

/**
 * Checker period values at or below zero are special codes, not durations. Any arithmetic on
 * getCheckerPeriodSec must first branch on -1, 0, -2 and -3.
 */
public interface ILiveExperiment extends IExperiment {

	/**
	 * Stops the experiment, returns as soon as the experiment stops
	 * 
	 * @throws InterruptedException Implementation dependent, could be interrupted
	 */
	public void stopExperiment() throws InterruptedException;
	
	
	/**
	 * @return Experiment owner group
	 */
	public IGroup getGroup();
	
	
	/**
	 * Return planned total duration in seconds
	 */
	public int getPlannedDurationSec();
	
	
	/**
	 * Set Master actions manual period
	 * @param periodSec -1 for no period
	 */
	public void setMasterActionPeriod(int periodSec);


	/**
	 * Period can be any positive integer or following special values:<br>
	 * -1 Every second<br>
	 * 0 Same as master action<br>
	 * -2 Every update Accessory action. ("Main Action" of Pump before mixing)<br>
	 * -3 Every end of Accessory action. ("After Action" of Pump for dosing)
	 * @return
	 */
	public int getCheckerPeriodSec();
	
	/**
	 * Period can be any positive integer or following special values:<br>
	 * -1 Every second<br>
	 * 0 Same as master action<br>
	 * -2 Every update Accessory action. ("Main Action" of Pump before mixing)<br>
	 * -3 Every end of Accessory action. ("After Action" of Pump for dosing)
	 * @param periodSec
	 */
	public void setCheckerPeriodSec(int periodSec);
	
	
	/**
	 * Private checker events
	 * @param event
	 */
	public void addEvent(String event);

	
	/**
	 * Same as addEvent(String), but the message is tagged with a WatchDogEventType.
	 */
	public void addEvent(WatchDogEventType ev, String msg);
	
	
	public PropertyMap context();
}
