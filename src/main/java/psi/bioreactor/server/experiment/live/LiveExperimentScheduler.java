/*
 * Starts a live experiment either at once or at a requested time, using a java.util.Timer.
 * schedule converts the client's postpone time to server milliseconds. When that time lies more
 * than five seconds ahead, it arms a one-shot timer and notifies the requester and every other
 * connection. cancelTimer clears the scheduled flag; the timer task calls it before starting the
 * experiment, and cancel and shutdown use it too.
 */
package psi.bioreactor.server.experiment.live;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Logger;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.server.Server;

public class LiveExperimentScheduler {
	private static final Logger logger = Logger.getLogger(LiveExperimentScheduler.class.getName());
	
	private Timer timer;
	private boolean scheduled;
	private LiveExperimentSubSystem sys;

	public LiveExperimentScheduler(LiveExperimentSubSystem sys){
    	this.sys = sys;
    }
    
    public void schedule(final Object connId, ParBase startObj)throws Exception{
    	long nowMs = System.currentTimeMillis();
		long t = startObj.get("postpone").getLong();
		long startMs = Server.getInstance().convertTime(connId, t);
		long diff = startMs - nowMs;
		
		final PersonBase person = Server.getPerson(connId);
		if(person == null){
			sys.sendPacket(connId, "#start-scheduled-notify", "No such person");
			return;
		}
		
		// Example: a start 3000 ms away is not over 5000, so the experiment starts now.
		if(diff > 5000){
			scheduled = true;
			timer = new Timer("exp-schedule-timer-" + sys.getId());
			timer.schedule(new TimerTask(){
	            @Override
	            public void run(){
	            	// Cancelling from inside the running task lets the timer thread end after this
	            	// run.
	            	cancelTimer();//clean up after this task
	            	sys.handleStartExperiment(connId, person, startObj);
	            }
			}, new Date(startMs));
			
			//person needs notify that it's scheduled
			sys.sendPacket(connId, "start-scheduled-notify", startMs);
			//send all but the person that it's scheduled because now
			//they show button "cancel scheduled" instead of "start"
			sys.sendPacketToAllBut(connId, "start-scheduled", startMs);
		}
		else {
			cancelTimer();//just in case
        	sys.handleStartExperiment(connId, person, startObj);
		}
    }
    
    public void cancel(){
        cancelTimer();
        // All connections get the cancel notice even when nothing was scheduled.
        sys.sendPacketToAll("start-scheduled-cancel");
    }
    
    private synchronized void cancelTimer(){
        if(scheduled && timer != null){
            timer.cancel();
            timer.purge();
        }
        scheduled = false;
    }
    
    
    public boolean isScheduled(){
    	return scheduled;
    }
    
    public void shutdown(){
        cancelTimer();
    }
}
