/*
 * Reference-counts the suspension requests that extended accessories place on the suspendable
 * accessories of a group. requestors maps each suspended key to the requesting keys and the time
 * in seconds at which each expects its action; recorders keeps whether any request needed
 * recording. The first request suspends the accessory, and later requests only join the map. On
 * resume, a requester is dropped once its action time has passed or force is set, and the
 * accessory resumes when none remain. An accessory suspended longer than MAX_SUSPEND_DELAY_SEC is
 * resumed and reset regardless of its requesters.
 */
package psi.bioreactor.server.experiment.live;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class SuspendableSupport {
	
	private static final Logger logger = Logger.getLogger(SuspendableSupport.class.getName());
	
	private static final int MAX_SUSPEND_DELAY_SEC = 60;
	
	private Map<String, Map<String,Integer>> requestors;
	private Map<String, Boolean> recorders;
	
	public SuspendableSupport(){
		requestors = new HashMap<String, Map<String,Integer>>();
		recorders = new HashMap<String, Boolean>();
	}
	
	public void cleanUp(){
		requestors.clear();
		recorders.clear();
	}
	
	/**
	 * Only accessories whose isResumeBefore equals before are handled, so callers can resume in
	 * two passes. A set suspend pattern picks the accessories instead of the whole group. The
	 * getDurationSec value serves as the current time.
	 */
	public void resumeAll(IExtendedAccessory extAcc, Group group, boolean before, boolean force){
		Pattern suspPattern = extAcc.getSuspendPattern();
		int upTimeSec = group.getExperimentSys().getDurationSec();
		Collection<? extends IServerAccessory> accList;
		if(suspPattern == null){
			accList = group.accessories();
		} else {
			accList = group.accessories(suspPattern, false);
		}

			if(accList != null){
				for(IServerAccessory acc:accList){
					if(acc instanceof ISuspendableAccessory){
						ISuspendableAccessory suspendableAcc = (ISuspendableAccessory)acc;
						if(suspendableAcc.isResumeBefore() == before){
							resumeSuspendable(extAcc, suspendableAcc, upTimeSec, force);
						}
					}
				}
			}
	}
	public void suspendAll(IExtendedAccessory extAcc, Group group, boolean force){
		Collection<? extends ServerAccessoryBase<?, ?>> accessories = group.accessories();
		suspendAll(extAcc, accessories, group, force);
	}
	public void suspendAll(IExtendedAccessory extAcc, Collection<? extends ServerAccessoryBase<?, ?>> accessories, Group group, boolean force){
		LiveExperimentSubSystem expSys = group.getExperimentSys();
		int upTimeSec = expSys.getDurationSec();
		Pattern suspPattern = extAcc.getSuspendPattern();
		Collection<? extends ServerAccessoryBase<?, ?>> accList;
		
		// A set pattern overrides the passed collection with the group's matching accessories.
		if(suspPattern == null) accList = accessories;
		else
			accList = group.accessories(suspPattern, false);
		
		if(accList != null){
			for(ServerAccessoryBase<?, ?> acc:accList){
				
				if(acc instanceof ISuspendableAccessory){
					ISuspendableAccessory suspendableAcc = (ISuspendableAccessory)acc;
					suspendSuspendable(extAcc, suspendableAcc, upTimeSec, expSys, force);
				}else{
					logger.warning("Accessory " + acc.getKey() + " is not suspendable. Requested by " + extAcc.getKey());
				}
			}
		}
	}
	
	private synchronized void suspendSuspendable(IExtendedAccessory extAcc, ISuspendableAccessory suspAcc, 
			int upTimeSec, LiveExperimentSubSystem expSys, boolean force){
		int suspTimeSec = suspAcc.getSuspendTimeout();
		// extAcc must be a ServerAccessoryBase, or this cast throws.
		ServerAccessoryBase<?, ?> srvAcc = (ServerAccessoryBase<?, ?>)extAcc;
		int actionTimeSec = upTimeSec + suspTimeSec; 
		// Example: at 100 s with a 5 s timeout, the action time is 105. The request counts as
		// recording if forced or if the experiment expects an action then; otherwise reporting is
		// checked, and with neither, nothing happens.
		boolean recording = force || expSys.actionExpected(actionTimeSec, srvAcc);
		boolean reporting = recording ? false : srvAcc.reportingActionExpected(actionTimeSec);
		 
		if(recording || reporting){
			String suspKey = suspAcc.getKey();

			Map<String,Integer> map = null;
			map = requestors.get(suspKey);
			if(map == null){
				map = new HashMap<String, Integer>();
				requestors.put(suspAcc.getKey(), map);
			}
			
			if(logger.isLoggable(Level.FINE)){
				logger.fine("Suspending accessory " + suspKey + " by " + extAcc.getKey() + " at " + upTimeSec);
			}
			
			Boolean rec = recorders.get(suspKey);
			// Once any requester has needed recording, the flag stays true until resume removes
			// it.
			if(rec != null)rec |= recording;
			else{
				rec = recording;
			}
			recorders.put(suspKey, rec);
			
			// Only the first requester (an empty map) triggers the suspend; a repeated request
			// from the same key just overwrites its action time.
			if(map.isEmpty()){
				suspAcc.suspend(upTimeSec, recording);
				if(logger.isLoggable(Level.FINE)){
					logger.fine("Suspend performed for " + suspKey + " at " + upTimeSec);
				}
			}
			
			map.put(extAcc.getKey(), actionTimeSec);

		}
	}
	private synchronized void resumeSuspendable(IExtendedAccessory extAcc, ISuspendableAccessory suspAcc, 
			int upTimeSec, boolean force){
		String suspKey = suspAcc.getKey();
		Map<String,Integer> map = null;
		map = requestors.get(suspKey);
		if(map == null || map.isEmpty()){
			return;
		}
		
		if(logger.isLoggable(Level.FINE)){
			logger.fine("Resuming accessory " + suspKey + " by " + extAcc.getKey() + " at " + upTimeSec);
		}
		
		if(resumeFrozenSuspendable(suspAcc, upTimeSec))return;
		
		Integer actionTime = map.get(extAcc.getKey());
		if(actionTime == null){
			logger.fine("Del susp error: " + suspKey + " : " + extAcc.getKey());
		}
		// Example: an action time of 105 at 103, without force, keeps the entry, so the accessory
		// stays suspended.
		if(actionTime != null && (force || actionTime <= upTimeSec)){
			map.remove(extAcc.getKey());
		}

		if(map.isEmpty()){
			Boolean recording = recorders.remove(suspKey);
			// A missing flag resumes with recording on.
			if(recording == null)recording = true;
			suspAcc.resume(upTimeSec, recording);

			if(logger.isLoggable(Level.FINE)){
				logger.fine("Resume performed for " + suspKey + " at " + upTimeSec);
			}
		}
	}

	public synchronized boolean resumeFrozenSuspendable(ISuspendableAccessory suspAcc, int upTimeSec){
		boolean tooLongSuspend = suspAcc.isSuspended() &&
				upTimeSec - suspAcc.getSuspendedTimeSec() > MAX_SUSPEND_DELAY_SEC;
		
		if(tooLongSuspend){
			Map<String,Integer> map = null;
			map = requestors.get(suspAcc.getKey());
			// Without a requestors entry nothing is resumed, yet true is still returned.
			if(map != null){
				logger.warning("Resuming accessory " + suspAcc.getKey() + 
						" that was suspended for longer than " + 
						MAX_SUSPEND_DELAY_SEC + " sec " + map.toString());
				
				suspAcc.needReset(true);
				map.clear();
				recorders.remove(suspAcc.getKey());
				suspAcc.resume(upTimeSec, true);
			}
		}
		
		return tooLongSuspend;
	}
}
