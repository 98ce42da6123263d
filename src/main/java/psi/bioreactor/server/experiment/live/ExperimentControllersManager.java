/*
 * Keeps the ExperimentController objects attached to one live experiment subsystem and forwards
 * check-point, start and finish events to each in insertion order. Every method is synchronized on
 * the manager, so add and remove wait for a dispatch loop to finish instead of changing the list
 * under it. The list is created on the first add; before that, every call returns at once.
 */
package psi.bioreactor.server.experiment.live;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.server.scripting.ExperimentController;

public class ExperimentControllersManager {
	private static final Logger logger = Logger.getLogger(ExperimentControllersManager.class.getName());
	
	private LiveExperimentSubSystem expSys;
	private List<ExperimentController> controllers;
	
	ExperimentControllersManager(LiveExperimentSubSystem sys){
		this.expSys = sys;
	}
	
	public synchronized void add(ExperimentController controller){
		if(controllers == null)controllers = new ArrayList<ExperimentController>();
		// Each controller is bound to the subsystem before it can receive any event.
		controller.setExperiment(expSys);
		controllers.add(controller);
	} 
	public synchronized void remove(ExperimentController controller){
		if(controllers == null)return;
		controllers.remove(controller);
	}
	
	public synchronized void checkPoint(int upTimeSec){
		if(controllers == null)return;
		for(ExperimentController controller : controllers){
			// An exception from one controller is logged with its key, and the loop goes on to the
			// remaining controllers.
			try{
				controller.checkPoint(upTimeSec);
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Custom controller caused an exception: " + 
						controller.getKey(), e);
			}
		}
	}
	public synchronized void experimentFinished(){
		if(controllers == null)return;
		for(ExperimentController controller : controllers){
			try{
				controller.experimentFinished();
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Custom controller caused an exception: " + 
						controller.getKey(), e);
			}
		}
	}
	public synchronized void experimentStarted(){
		if(controllers == null)return;
		for(ExperimentController controller : controllers){
			try{
				controller.experimentStarted();
			}
			catch(Exception e){
				logger.log(Level.SEVERE, "Custom controller caused an exception: " + 
						controller.getKey(), e);
			}
		}
	}
	
}
