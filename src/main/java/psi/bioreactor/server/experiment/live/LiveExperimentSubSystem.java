/*
 * Runs the live experiment of one device group: it keeps an idle protocol and a recording
 * protocol, answers client packets that start, stop, schedule and edit experiments, and drives a
 * background loop thread that samples accessories every checker period. Packets arrive through the
 * master handler built in the constructor, which dispatches by op name to the handle methods;
 * these change the experiment or protocol, write protocol history and data to the database, and
 * broadcast updates to the connections. getProtocol returns the recording protocol while the
 * experiment records and the idle one otherwise, and most protocol edits lock that protocol object
 * so the loop's checkpoint sees whole cycles. A start finishes the idle run, loads the new
 * experiment and protocol, registers them in the database and starts a new loop thread. When a run
 * ends, an idle experiment is opened again.
 */
package psi.bioreactor.server.experiment.live;

import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;
import java.util.logging.Level;
import java.util.logging.Logger;

import psi.bioreactor.core.accessories.AccessoryConfig;
import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.experiment.ExpAccessory;
import psi.bioreactor.core.experiment.Experiment;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.protocol.ActionPeriodPhase;
import psi.bioreactor.core.protocol.EmptyProtocolException;
import psi.bioreactor.core.protocol.ProtoConfig;
import psi.bioreactor.core.protocol.Protocol;
import psi.bioreactor.core.protocol.ProtocolCycle;
import psi.bioreactor.core.protocol.ProtocolStage;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.scripting.experiment.ILiveExperiment;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.scripting.protocol.IStage;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.ISuspendableAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.db.DatabaseSupport;
import psi.bioreactor.server.experiment.ExperimentSubSystemCommon;
import psi.bioreactor.server.experiment.recorded.RecordedExperimentsSubSystem;
import psi.bioreactor.server.live.Device;
import psi.bioreactor.server.live.DeviceSubSystem;
import psi.bioreactor.server.live.Group;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public class LiveExperimentSubSystem extends ExperimentSubSystemCommon implements ILiveExperiment {
	// logger
	private static final Logger logger = Logger.getLogger(LiveExperimentSubSystem.class.getName());
	/**
	 * Global default checker period, used when neither the global nor the group session property
	 * sets one.
	 */
	private static final int CHECKER_PERIOD_SEC = 1;
	/**
	 * Lower bound for the protocol period, and for the master action period when the action-period
	 * license is present.
	 */
	private static final int MIN_PROTO_PERIOD_SEC = 1;

	/**
	 * Protocol used while nothing is recording; it is rebuilt from the group's accessories when it
	 * is marked as partially loaded.
	 */
	private final Protocol idleProto;
	/**
	 * Filled from a client's start packet or from the database on restore, and cleared when the
	 * experiment is closed.
	 */
	private final Protocol recordingProto;
	private Group group;
	/**
	 * Package-private; only one loop object exists, and each startup runs it on a fresh thread.
	 */
	ExperimentLoop expLoop;
	/**
	 * Keys of accessories whose last sample was sent but not stored; addAccessoryRecord uses them
	 * to write a step line on the next stored sample.
	 */
	private Set<String> disclosedLines;
	/**
	 * Always set together with protoPeriodSec through setCheckerPeriodSec.
	 */
	private int checkerPeriodSec;
	private int protoPeriodSec;
	public SuspendableSupport suspSupport;
	private ExperimentControllersManager controllersManager;
	private LiveExperimentScheduler scheduler;
	/**
	 * Connections that asked for settings before the loop was ready; guarded by the expLoop
	 * monitor, answered and reset to null by the loop thread.
	 */
	private List<Object> sendSettingsRequests;
	/**
	 * Clamped on each positive set to a license-dependent minimum; zero or negative values are
	 * stored and broadcast as given.
	 */
	private int masterActionPeriodSec = 60; // seconds
	/**
	 * Connections with an open graph that receive every sample; every access locks this set.
	 */
	private Set<Object> graphDataClients;

	/**
	 * The group field must be assigned before the loop is built, because the loop's constructor
	 * reads the group-level check period through it.
	 */
	public LiveExperimentSubSystem(Group group) {
		super("experiment", group);
		this.group = group;
		suspSupport = new SuspendableSupport();
		idleProto = new Protocol();
		recordingProto = new Protocol();
		disclosedLines = new HashSet<String>();
		expLoop = new ExperimentLoop();
		controllersManager = new ExperimentControllersManager(this);
		graphDataClients = new HashSet<Object>();
		
		// Errors are answered with the same op prefixed by "#", which the client uses to tell
		// failures from results.
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			// --- Handle incoming packets ---
			@Override
			public void handlePacket(Object connId, String op, ParBase o, boolean isError) throws Exception {
				switch(op) {
				case "get-settings" :
					if(logger.isLoggable(Level.FINE)) {
						logger.fine("Experiment settings packet received: "+group.getKey());
					}
					
					// Before the loop has started, the request is queued and answered by the loop
					// thread once accessories are initialized.
					if(expLoop.isStarted()) { // ready
						sendSettings(connId);
					}
					else {
						// Same monitor as the loop thread uses when it drains the queue, so a
						// request cannot be added after the drain and then be lost.
						synchronized (expLoop) { // will be ready later
							if(sendSettingsRequests == null) sendSettingsRequests = new ArrayList<Object>();
							sendSettingsRequests.add(connId);
						}
					}
					break;
					
				// Serializes whichever protocol is current, idle or recording.
				case "get-protocol" :
					if(expLoop.isStarted()) {
						Protocol proto = getProtocol();
						ParBase serProto = proto.serialize();
						sendPacket(connId, "protocol", serProto);
					}
					else {
						sendPacket(connId, "#protocol", "Not ready");
					}
					break;
					
				// Only one scheduled start may be pending at a time, and the feature is licensed
				// separately.
				case "start-scheduled" :
					// check License
					if(!Server.hasFeature(Feature.EXP_SCHEDULER)) {
						sendPacket(connId, "#start-scheduled-notify", "Scheduled start not licensed");
						break;
					}
					else if(scheduler != null && scheduler.isScheduled()) { // error
						sendPacket(connId, "#start-scheduled-notify", "An experiment is already scheduled");
						break;
					}
					logger.info("Scheduled experiment planned on "+path()+" expId:"+getId()+" by "+Server.getPersonName(connId));
					
					// The scheduler is created lazily on first use and reused for later schedules.
					if(scheduler==null) scheduler = new LiveExperimentScheduler(LiveExperimentSubSystem.this);
					
					scheduler.schedule(connId, o);
					break;
					
				// The person is resolved from the connection; a null person is rejected inside
				// handleStartExperiment.
				case "start" : // format { "experiment":ParMap, "protocol":ParMap, ...}
					PersonBase person = Server.getPerson(connId);
					handleStartExperiment(connId, person, o);
					break;
					
				case "start-scheduled-cancel" :
					logger.info("Scheduled experiment cancelled on "+path()+" expId:"+getId()+" by "+Server.getPersonName(connId));
					// Cancelling without a scheduler does nothing and sends no reply.
					if(scheduler != null) scheduler.cancel();
					break;
					
				case "stop" :
					handleStopExperiment(connId);
					break;
					
				case "set-cycle" :
					handleCycleUpdate(connId , o);
					break;
					
				case "get-cycle" : // format cycleKey
					handleCycleGet(connId, o);
					break;
					
				// Looks up only group accessories, not local ones.
				case "show-acc-config" :
					{
					String accKey = o.getString();
					ServerAccessoryBase<?,?> acc = group.getAccessory(accKey);
					if(acc!=null) {
						sendPacket(connId, "show-acc-config", accKey, acc.buildUConfig() );
					}
					else {
						sendPacket(connId, "#show-acc-config", "No such accessory");
					}
					break;
					}
				// The config is stored in the session first and then applied to the running
				// accessory.
				case "set-acc-config" :
					// format [accKey, ParMap]
					{
					String accKey = o.getItem(0).getString();
					ServerAccessoryBase<?,?> acc = group.getAccessory(accKey);
					if(acc!=null) {
						ParBase cfgObj = o.getItem(1);
						AccessoryConfig accConfig = new AccessoryConfig();
						accConfig.deserialize(cfgObj);
						acc.saveUConfigToSession(accConfig);
						acc.applyUConfig(accConfig);
						sendPacket(connId, "acc-config");
					}
					else {
						sendPacket(connId, "#acc-config", "No such accessory");
					}
					}
					break;
				case "get-acc-period" :
					sendPacket(connId, "acc-period", masterActionPeriodSec);
					break;
				// Permission checks happen in handleSetMasterActionPeriod before any change.
				case "set-acc-period" :
					handleSetMasterActionPeriod(connId, o);
					break;
				// Goes through getAccessory, so group accessories win over local ones with the
				// same key; no reply is sent on success.
				case "set-raw-measure" :
					{
					String key = o.getItem(0).getString();
					boolean in = o.getItem(1).getBool();
					ServerAccessoryBase<?,?> acc = (ServerAccessoryBase<?, ?>) getAccessory(key);
					if(acc!=null) {
						acc.setRawMeasure(in);
					}
					else {
						sendPacket(connId, "#raw-measure", key, "No such component");
					}
					}
					break;
				case "get-raw-measure" :
					{
					String key = o.getItem(0).getString();
					ServerAccessoryBase<?,?> acc = (ServerAccessoryBase<?, ?>) getAccessory(key);
					if(acc != null) {
						sendPacket(connId, "raw-measure", key, acc.isRawMeasure());
					}
					else {
						sendPacket(connId, "#raw-measure", key, "No such component");
					}
					}
					break;
				// Entering calibration forces raw measurement on; leaving it keeps raw measurement
				// only when the accessory has no "std" hardware calibration.
				case "set-in-calibration" :
					{
					String key = o.getItem(0).getString();
					boolean in = o.getItem(1).getBool();
					ServerAccessoryBase<?,?> acc = (ServerAccessoryBase<?, ?>) getAccessory(key);
					if(acc != null) {
						acc.setRawMeasure(in ? true : !acc.isHwCalibrated("std") );
						acc.getSubSystem().setInCalibration(acc, in);
						// Regulators also get a "calibration" controller flag, which stops
						// protocol cycles from configuring them while it is set.
						if(acc.isRegulator()) {
							acc.setControlledBy("calibration" , in , true);
						}
						// Broadcast so every client sees the calibration state, not only the
						// requester.
						sendPacketToAll("in-calibration", key, in);// send to all
					}
					else {
						sendPacket(connId, "#in-calibration", key, "No such component");
					}
					}
					break;
					
				// Removing a connection that is not registered has no effect.
				case "close-graph":
					removeGraphRequestor(connId);
					break;
					
				case "open-graph" :
					addGraphRequestor(connId);
					break;

				// Registers the requester and then falls through, so the superclass still handles
				// the get-graph op itself.
				case "get-graph" :
					addGraphRequestor(connId);
					// no break!
				default:
					LiveExperimentSubSystem.super.handlePacket(connId, op, o, isError);
				}
			}

			@Override
			public void handlerOnClose(Object connId) {
				// Remove references from observers
				removeGraphRequestor(connId);
			}
		};
		setMasterHandler(handler);		
	}
	
	/**
	 * The set ignores duplicates, so repeated open-graph requests register a connection once.
	 */
	private void addGraphRequestor(Object connId) {
		synchronized (graphDataClients) {
			graphDataClients.add(connId);
		}
	}
	
	private void removeGraphRequestor(Object connId) {
		synchronized (graphDataClients) {
			graphDataClients.remove(connId);
		}
	}
	
	// --- override for editable name update ---
	@Override
	protected void updateEditable(Object connId, ParBase o) {
		String oldName = experiment.getName();
		super.updateEditable(connId, o);
		String newName = experiment.getName();
		if("[Idle]".equals(oldName) && !"[Idle]".equals(newName)) {
			// named Idle: remember its id in session
			ConfigSession cfg = ConfigSession.getInstance();
			cfg.setGroupProperty(getGroup(), "expId", getId(), false);
			cfg.saveSession();
		}
	}
		
	// --- accessors ---
	@Override
	public Group getGroup() {
		return group;
	}
	
	@Override
	public int getPlannedDurationSec() {
		return experiment.getPlannedDurationSec();
	}
	
	public int getMasterActionPeriodSec() {
		return masterActionPeriodSec;
	}
	
	/**
	 * Starts an experiment as a client's "start" does, on behalf of the system user.
	 */
	public void startExperiment(Experiment exp, Protocol proto) {
		ParMap.Builder bld = new ParMap.Builder();
		bld.put("experiment", exp.serialize());
		bld.put("protocol", proto.serialize());
		handleStartExperiment(null, Server.getPerson(null), bld.getMap());
	}

	/** The controllers of this experiment: those added run at its checkpoints. */
	public ExperimentControllersManager getControllersManager() {
		return controllersManager;
	}

	@Override
	public void stopExperiment() throws InterruptedException {
		// A script stop does not wait for the loop thread; the loop itself then schedules the
		// close and the new idle run.
		expLoop.stop(ExperimentLoop.STOP_SCRIPT);
	}

	/**
	 * Synchronized on this subsystem, the same monitor as startup, shutdown and checkedStartup.
	 */
	public synchronized boolean isStarted() {
		return expLoop.isStarted();
	}

	// --- send updates to controllers
	public void sendControlledBy(String key, String controllerKey, boolean set) {
		sendPacketToAll("acc-control", key, controllerKey, set);
	}

	// ---  store error events in DB ---
	@Override
	public void addEvent(String message) {
		addEvent(null, WatchDogEventType.INFO, message);
	}
	
	@Override
	public void addEvent(WatchDogEventType type, String message) {
		addEvent(null, type, message);
	}
	
	// --- add protocol ---
	public void addProtocolHistory() {
		if(isRecording()) {
			addProtocolHistory(null, recordingProto, true);
		}
		else {
			addProtocolHistory(null, idleProto, true);
		}
	}
	
	// --- accessory added to group/removed from group
	public void accessoryAdded(Object connId, ServerAccessoryBase<?, ?> acc, boolean isNew, boolean supress) {
		if(acc == null) return;
		ParSequence added = addAccessoryToProtocol(acc, idleProto);
		// For recording protocol
		if(isRecording()) {
			added = addAccessoryToProtocol(acc, recordingProto);
			// supress skips the history entry but not the broadcasts or the manager update.
			if(added != null && !supress) {
				addProtocolHistory(connId, recordingProto, true);
			}
		}
		else if(added != null && !supress) {
			addProtocolHistory(connId, idleProto, true);
		}
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("Accessory added to experiment expId:"+getId()+": "+acc.getKey());
		}
		if(connId != null) {
			addEvent(connId, WatchDogEventType.INFO, "Single accessory added " + acc.getKey());
		}
		// acc-add goes out through the accessory's own subsystem, while cycle is broadcast from
		// this subsystem.
		acc.getSubSystem().sendPacketToAll("acc-add", acc.getKey(), acc.serialize());
		if(added != null) sendPacketToAll("cycle", ParSequence.newVA(added));
		
		// Adds the accessory to the experiment's accessory list and to the database if it is not
		// yet there.
		addManagerAccessory(acc);
	}
	
	/**
	 * Mirrors accessoryAdded: the idle protocol is always updated, and while recording "removed"
	 * reflects only the recording protocol.
	 */
	public void accessoryRemoved(Object connId, ServerAccessoryBase<?, ?> acc, boolean supress) {
		if(acc == null) return;
		boolean removed = removeAccessoryFromProtocol(acc, idleProto);
		if(isRecording()) {
			removed = removeAccessoryFromProtocol(acc, recordingProto);
			if(removed && !supress) addProtocolHistory(connId, recordingProto, true);
		}
		else if(removed && !supress) {
			addProtocolHistory(connId, idleProto, true);
			
		}
		if(connId != null) {
			addEvent(connId, WatchDogEventType.INFO, "Single accessory removed " + acc.getKey());
		}
		logger.info("Accessory removed from experiment expId:"+getId()+": "+acc.getKey());
		acc.getSubSystem().sendPacketToAll("acc-remove", acc.getKey());
		// cycle-remove is sent only when a cycle was actually removed from the protocol that
		// counts.
		if(removed) sendPacketToAll("cycle-remove", ParSequence.newVA(acc.getKey()));
	}
	
	// --- device added/removed process.
	
	public void deviceAdded(Object connId, Device<?, ?> dev) {
		if(dev == null) return;
		List<ParSequence> added = addDeviceToProtocol(dev, idleProto);
		// for recording protocol
		if(isRecording()) {
			added = addDeviceToProtocol(dev, recordingProto);
			if(added != null) {
				addProtocolHistory(connId, recordingProto, true);
			}
		}
		else if(added != null) {
			// Restamps the idle protocol with the experiment name and current time before saving
			// it; addProtocolHistory stamps it again.
			idleProto.initExp(experiment.getName(), System.currentTimeMillis());
			addProtocolHistory(connId, idleProto, true);
		}
		String msg = "Device added \""+dev.getName()+"\" #"+dev.getId();
		logger.info(msg + " expId:"+getId());
		if(connId != null)
			addEvent(connId, WatchDogEventType.INFO, msg);
		
		// add accessories to manager
		addManagerAccessories(dev.accessories());
		
		// Sends the list of newly created cycles in one packet.
		if(added != null) sendPacketToAll("cycle", added);
	}
	
	/**
	 * Unlike deviceAdded, the event is stored even when connId is null.
	 */
	public void deviceRemoved(Object connId, Device<?, ?> dev) {
		if(dev == null) return;
		List<String> removed = removeDeviceFromProtocol(dev, idleProto);
		if(isRecording()) {
			removed = removeDeviceFromProtocol(dev, recordingProto);
			if(removed != null) {
				recordingProto.initExp(experiment.getName(), System.currentTimeMillis());
				addProtocolHistory(connId, recordingProto, true);
			}
		}
		else if(removed != null) {
			idleProto.initExp(experiment.getName(), System.currentTimeMillis());
			addProtocolHistory(connId, idleProto, true);
		}
		
		String msg = "Device removed \""+dev.getName()+"\" #"+dev.getId();
		logger.info(msg + " expId:"+getId());
		addEvent(connId, WatchDogEventType.INFO, "Device removed \""+dev.getName()+"\" #"+dev.getId());
		if(removed != null)
			sendPacketToAll("cycle-remove", removed);
	}

	/**
	 * A cycle is created only when the protocol has none for the key; an accessory whose
	 * defaultStages returns null gets no cycle, and the method returns null.
	 */
	private ParSequence addAccessoryToProtocol(IServerAccessory acc, Protocol proto) {
		if(acc == null) return null;
		ParSequence addedCycle = null;
		ServerAccessoryBase<?, ?> srvAcc = (ServerAccessoryBase<?, ?>)acc;
		synchronized(proto) {
			ProtocolCycle cycle = proto.getCycle(acc.getKey());
			if(cycle == null) {
				// State is initialized only for accessories that get a new cycle, before their
				// default stages are read.
				srvAcc.initializeState(this);
				List<ProtocolStage> stages = srvAcc.defaultStages(true);
				if(stages != null) { 
					// set cycle up
					cycle = new ProtocolCycle(srvAcc);
					cycle.addAllStages(stages);
					if(proto.putCycle(cycle)) {
						// Returns the packet form of the cycle only when putCycle reports that it
						// was stored.
						addedCycle = ParSequence.newVA(cycle, 0);
					}
				}
			}
		}
		return addedCycle;
	}
	
	/**
	 * Returns whether a cycle for that key was present and removed.
	 */
	private boolean removeAccessoryFromProtocol(IServerAccessory acc, Protocol proto) {
		if(acc == null) return false;
		return proto.removeCycle(acc.getKey());
	}

	// --- add device to protocol
	private List<ParSequence> addDeviceToProtocol(Device<?, ?> dev, Protocol proto) {
		if(dev == null) return null;
		List<ParSequence> addedCycles = null;
		synchronized(proto) {
			List<ServerAccessoryBase<?, ?>> accessories = dev.accessories();
			if(accessories == null || accessories.isEmpty())
				return null;
			for(IAccessory acc : accessories) {
				ServerAccessoryBase<?, ?> srvAcc = (ServerAccessoryBase<?, ?>)acc;
				ProtocolCycle cycle = proto.getCycle(acc.getKey());
				if(cycle == null) {
					srvAcc.initializeState(this);
					// A failure on one accessory is logged and the rest of the device's
					// accessories are still processed.
					try {
						List<ProtocolStage> stages = srvAcc.defaultStages(true);
						if(stages != null) {
							cycle = new ProtocolCycle(srvAcc);
							cycle.addAllStages(stages);
							if(proto.putCycle(cycle)) {
								if(addedCycles == null) addedCycles = new ArrayList<>();
								addedCycles.add(ParSequence.newVA(cycle, 0));
							}
						}
					}
					catch(Exception e) {
						logger.severe("Error adding cycle "+acc.getKey()+": "+e);
					}
				}
			}
		}
		return addedCycles;
	}
	
	/**
	 * Returns the keys of removed cycles, or null when none was removed; callers check dev for
	 * null first.
	 */
	private List<String> removeDeviceFromProtocol(Device<?, ?> dev, Protocol proto) {
		List<String> removedCycles = null;
		synchronized(proto) {
			Collection<? extends IAccessory> accessories = dev.accessories();
			if(accessories == null)
				return null;
			for(IAccessory acc : accessories) {
				if(proto.removeCycle(acc.getKey())) {
					if(removedCycles == null) removedCycles = new ArrayList<>();
					removedCycles.add(acc.getKey());
				}
			}
		}
		return removedCycles;
	}
	
	// --- prepare protocol from group
	
	private void buildRecordingFromGroup() {
		logger.info("Building recording protocol from group: "+getGroup().getName());
		buildFromGroup(recordingProto);
	}
	
	/**
	 * Resets the experiment name to "[Idle]" and copies current group info before building the
	 * idle protocol.
	 */
	private void buildIdleFromGroup() {
		logger.info("Building idle protocol from group: "+getGroup().getName());
		experiment.editableInfo.name = "[Idle]";
		experiment.groupInfo.copyFrom(group.getInfo());
		buildFromGroup(idleProto);
	}
	
	/**
	 * Replaces every cycle with the accessories' default stages; it clears first, so a null
	 * accessory collection leaves an empty protocol and the partial-load flag untouched.
	 */
	private void buildFromGroup(Protocol proto) {
		synchronized (proto) {
			proto.clear();

			Collection<ServerAccessoryBase<?, ?>> accessories = group.accessories();
			if(accessories == null) {
				logger.warning("No accessories for protocol in "+path()+" expId:"+getId());
				return;
			}
			for(ServerAccessoryBase<?, ?> srvAcc : accessories) {
				// One failing accessory is logged and skipped so the rest of the protocol is still
				// built.
				try {
					List<ProtocolStage> stages = srvAcc.defaultStages(true);
					if(stages != null) {
						ProtocolCycle cycle = new ProtocolCycle(srvAcc);
						cycle.addAllStages(stages);
						proto.putCycle(cycle);
					}
				}
				catch (Exception e) {
					logger.log(Level.SEVERE, "Error building cycle for "+srvAcc.getKey(), e);
				}
			}
			// Marks the protocol as complete so startIdle will not rebuild it.
			proto.setPartialLoad(false);
		}
	}
	
	// --- write period changes to DB
	private void handleSetMasterActionPeriod(Object connId, ParBase o) {
		PersonBase person = Server.getPerson(connId);
		if(person==null) {
			sendPacket(connId, "#acc-period", "No such person");
			return;
		}

		int userId = person.getId();
		String personName = person.getFullName();
		// Only Admins can change someone else's experiment
		// Everybody can change Idle.
		if(!person.hasAccess(Role.ADMIN) && isRecording() && 
				userId != experiment.getStartedById()) {
			logger.warning("Protocol action periods not allowed on "+path()+" expId:"+getId()+" by "+personName);
			sendPacket(connId, "#acc-period", "User "+personName+" cannot change experiment started by "+experiment.startedBy);
			return;
		}
		logger.info("Protocol action periods update on "+path()+" expId:"+getId()+" by "+personName);
		
		int periodSec = o.getInt();
		setMasterActionPeriod(connId, periodSec);
	}
	
	@Override
	public void setMasterActionPeriod(int periodSec) { // external set period
		setMasterActionPeriod(null, periodSec);
	}
	
	/**
	 * Example: without the action-period license, a request of 5 s becomes 20 s; with it, 5 s
	 * stays 5 s and 0 s skips clamping and cycle updates.
	 */
	public void setMasterActionPeriod(Object connId, int periodSec) {
		this.masterActionPeriodSec = periodSec;
		if(masterActionPeriodSec > 0) {
			int minPeriod;
			if(!Server.getLicenseMgr().hasFeature(Feature.PROTO_ACTION_PERIODS))
				minPeriod = 20;
			else
				minPeriod = MIN_PROTO_PERIOD_SEC;
			this.masterActionPeriodSec = Math.max(minPeriod, this.masterActionPeriodSec);
			
			Protocol proto = getProtocol();
			List<ParBase> cyclesList = new ArrayList<>();
			boolean mchanged = false;
			// --- Traverse cycles to update ---
			synchronized(proto) {
				for(ProtocolCycle cycle : proto.cycles()) {
					String key = cycle.getKey();
					ServerAccessoryBase<?,?> acc = group.getAccessory(key);
					if(acc==null) {
						continue; // no such accessory in group
					}
					// --- traverse stages to update ---
					boolean changed = false;
					if(acc.isSimpleSensor()) {
						synchronized (cycle.stagesLock()) {
							// In each stage, the first config phase that is an action period is
							// made current and given the new period; later ones in that stage are
							// left alone.
							for(ProtocolStage phase : cycle.stages()) {
								// check if contains action period
								for(AbstractPhase<?> phaseType : phase.phaseTypes()) {
									if(phaseType.isConfig() && phaseType instanceof ActionPeriodPhase) {
										phase.setCurrentKey(phaseType.getKey());
										((ActionPeriodPhase)phaseType).setPeriod(masterActionPeriodSec);
										changed = true;
										break;
									}
								}
							}
						}
					}
					
					// Even without the license the cycles are changed in memory, but clients are
					// sent the changed cycles only when it is present.
					if(changed && Server.hasFeature(Feature.PROTO_ACTION_PERIODS)) { // update on the fly requires same license
						ParBase cycleObj = ParSequence.newVA(cycle, true);
						cyclesList.add(cycleObj);
					}
					mchanged |= changed;
				}
				if(!cyclesList.isEmpty()) {
					sendPacketToAll("cycle", cyclesList);
				}
			}
			// An event is stored only when at least one cycle changed.
			if(mchanged) {
				addEvent(connId, WatchDogEventType.INFO, "Master action period set to "+masterActionPeriodSec+" sec");
			}
		}
		// The period is broadcast in every case, including when it is zero or negative.
		sendPacketToAll("acc-period", masterActionPeriodSec);
	}
	

	// --- used also by change check routine ---
	private int prepareUpdate(ProtocolCycle cycle, StringBuilder bld, int updateMode) {
		int updateTimeSec = getDurationSec() + checkerPeriodSec;
		String cycleKey = cycle.getKey();
		ServerAccessoryBase<?, ?> srvAcc = (ServerAccessoryBase<?, ?>)cycle.getAccessory().getRealAccessory();
		// Mode 0 resets the update time to zero, mode 1 sets it to the computed time, and any
		// other mode leaves both cycle and accessory times unchanged.
		switch(updateMode) {
		case 0:
			cycle.setUpdateTimeSec(0);
			if(srvAcc != null) srvAcc.setLastTimes(0);
			break;
		case 1:
			cycle.setUpdateTimeSec(updateTimeSec);
			if(srvAcc != null) srvAcc.setLastTimes(updateTimeSec);
			break;
		}
		// Extended accessories resume every suspendable accessory they suspend, with both flag
		// variants, so an edited cycle does not leave others frozen.
		if(srvAcc instanceof IExtendedAccessory) {
			IExtendedAccessory extAcc = (IExtendedAccessory)srvAcc;
			getGroup().resumeAllSuspendables(extAcc, false, true);
			getGroup().resumeAllSuspendables(extAcc, true, true);
		}
		
		// Time in tenths of a second, one tenth past the current whole second; 120 s gives 1201.
		int timeTenths = (1 + 10 * getDurationSec());
		if(srvAcc != null) {
			// A cycle emptied of stages confirms the current value in the database, while an idle
			// cycle writes a NaN break so the graph shows a gap.
			if(cycle.isEmpty()) { // Accessory is configured out of protocol
				confirmAccessoryLine(timeTenths, srvAcc);
			}
			else if(cycle.isIdle()) { // Accessory has been configured IDLE
				breakAccessoryLine(timeTenths, srvAcc);
			}
		}
		
		// append changed proto to buffer
		bld.append(cycleKey).append(":");
		cycle.buildDescription(bld);
		bld.append("\n");
		
		return updateTimeSec;
	}
	
	/**
	 * Only broadcasts an existing cycle; it does not change the protocol.
	 */
	private void updateCycleInt(Protocol proto, String cycleKey, boolean notify) {
		synchronized (proto) {
			ProtocolCycle cycle = proto.getCycle(cycleKey);
			if(cycle != null && notify) {
				sendPacketToAll("cycle", ParSequence.newVA(ParSequence.newVA(cycle.serialize(), false)));
			}
		}
	}
	
	/**
	 * The idle protocol is broadcast only while not recording, since clients then show the idle
	 * one.
	 */
	public void updateCycle(String key) {
		boolean rec = isRecording();
		updateCycleInt(idleProto, key, !rec);
		if(rec) {
			updateCycleInt(recordingProto, key, true);
		}
	}
	
	/**
	 * Answers from whichever protocol is current; the cycle is wrapped in the same nested form as
	 * a broadcast.
	 */
	private void handleCycleGet(Object connId, ParBase o) {
		Protocol proto = getProtocol();
		String cycleKey = o.getString();
		synchronized (proto) {
			ProtocolCycle cycle = proto.getCycle(cycleKey);
			if(cycle == null) {
				sendPacket(connId, "#cycle", "No such cycle");
				return;
			}
			sendPacket(connId, "cycle", ParSequence.newVA(ParSequence.newVA(cycle.serialize(), false)));
		}	
	}
	
	/**
	 * Checks run in order: license (only when recording), known person, permission, database
	 * maintenance; the first failure replies with "#cycle" and stops.
	 */
	private void handleCycleUpdate(Object connId, ParBase o) {
		// check current user
		if(!Server.hasFeature(Feature.PROTO_UPDATES) && isRecording()) {
			sendPacket(connId, "#cycle", "license");
			return;
		}
		PersonBase person = Server.getPerson(connId);
		if(person==null) {
			sendPacket(connId, "#cycle", "No such person");
			return;
		}

		int userId = person.getId();
		String personName = person.getFullName();
		// Only Admins can change someone else's experiment
		// Everybody can change Idle.
		if(!person.hasAccess(Role.ADMIN) && isRecording() && 
				userId != experiment.getStartedById()) {
			logger.warning("Protocol update not allowed on "+path()+" expId:"+getId()+" by "+personName);
			sendPacket(connId, "#cycle", "User "+personName+" cannot change experiment started by "+experiment.startedBy);
			return;
		}

		if(db.inMaintenance()) {
			sendPacket(connId, "#cycle", "DB maintenance in progress");
			return;
		}
		
		logger.info("Protocol update on "+path()+" expId:"+getId()+" by "+personName);
		
		Protocol proto = getProtocol();
		StringBuilder bld = new StringBuilder();
		Map<String, Integer> updateTimes = new HashMap<>();
		synchronized (proto) {
			// format [[cycle-obj, updateMode]]
			for(ParBase cycleItem : o.getArray()) {
				ParBase cycleObj = cycleItem.getItem(0);
				String cycleKey = cycleObj.get("key").getString();
				ProtocolCycle cycle = proto.getCycle(cycleKey);
				// A key without a cycle but with a group accessory gets a new empty cycle; a key
				// matching neither is logged and skipped.
				if(cycle == null) {
					logger.info("Protocol update "+path()+" expId:"+getId()+": cycle did not exist in protocol: "+cycleKey);
					IAccessory acc = group.getAccessory(cycleKey);
					if(acc == null) {
						logger.warning("Protocol update error "+path()+" expId:"+getId()+": no such cycle: "+cycleKey);
						continue;
					}
					cycle = new ProtocolCycle(acc);
				}
				try {
					cycle.deserialize(cycleObj);
					proto.putCycle(cycle); // replace
				}
				catch (Exception e) {
					String msg = "Experiment expId:"+getId()+": error deserializing cycle: "+cycleKey;
					logger.severe(msg);
					sendPacket(connId, "#cycle", msg);
					continue;
				}

				int updateMode = cycleItem.getItem(1).getInt();
				prepareUpdate(cycle, bld, updateMode);
				// replace serialized cycle with prepared
				cycleItem.getArray()[0] = cycle.serialize();
				
				// The requester gets a map from cycle key to its new update time in cycle-notify.
				updateTimes.put(cycleKey, cycle.getUpdateTimeSec());
			}
			// Drops the trailing newline of the last cycle line before the header is inserted.
			if(bld.length() > 0) bld.setLength(bld.length()-1); // remove last '\n'
			addProtocolHistory(connId, proto, true);
			bld.insert(0, "Protocol updated #"+proto.getId()+"\n");
		}
		
		// Other clients get the edited item list, the requester only the notify packet.
		sendPacketToAllBut(connId, "cycle", o);
		sendPacket(connId, "cycle-notify", updateTimes);
		addEvent(connId, WatchDogEventType.INFO, bld.toString());
	}

	/**
	 * The idle protocol enters history only while not recording; while recording only the
	 * recording protocol does.
	 */
	public void clearProtocolCycles(Object connId, Collection<? extends IServerAccessory> accList) {
		clearProtocolCycles(connId, accList, idleProto, !isRecording());
		if(isRecording()) {
			clearProtocolCycles(connId, accList, recordingProto, true);
		}
	}
	
	/**
	 * Every listed accessory ends with a cycle without stages, created first if missing, and is
	 * stamped with update mode 1.
	 */
	private void clearProtocolCycles(Object connId, Collection<? extends IServerAccessory> accList, 
			Protocol proto, boolean addToHistory) {
		logger.info("Protocol cycles clear on '"+path()+" expId:"+getId());
		StringBuilder bld = new StringBuilder();
		bld.append("Protocol cleared #"+proto.getId()+"\n");
		List<ParSequence> addedObjs = new ArrayList<>();
		synchronized(proto) {
			for(IServerAccessory acc : accList) {
				if(acc == null) continue;
				String cycleKey = acc.getKey();
				ProtocolCycle cycle = proto.getCycle(cycleKey);
				if(cycle == null) {
					logger.info("Protocol cycles clear "+path()+" expId:"+getId()+": cycle did not exist in protocol: "+cycleKey);
					// did not exist in protocol
					cycle = new ProtocolCycle(acc);
					proto.putCycle(cycle);
				}
				cycle.removeAllStages();
				prepareUpdate(cycle, bld, 1);
				ParBase cycleObj = cycle.serialize();
				addedObjs.add(ParSequence.newVA(cycleObj, true)); // update cycle with remove stages
			}
			if(bld.length() > 0) bld.setLength(bld.length()-1); // remove last '\n'
			// The event is stored even when no history entry is written.
			if(addToHistory) addProtocolHistory(connId, proto, true);
		}
		sendPacketToAll("cycle", addedObjs);
		addEvent(connId, WatchDogEventType.INFO, bld.toString());
	}
	
	/**
	 * Stamps the protocol with the experiment name and the current time, saves it as a new
	 * protocol and, with updateExperiment, makes it the experiment's protocol.
	 */
	private void addProtocolHistory(Object connId, Protocol proto, boolean updateExperiment) {
		// save protocol
		proto.initExp(experiment.getName(), System.currentTimeMillis());
		try {
			int newId = getServer().savedProtocols().saveProtocol(connId, proto, false, false);
			if(updateExperiment) {
				proto.expId = getId();
				db.updateExperimentProtocol(getId(), newId);
			}
			// The history row records the experiment duration at which this protocol took effect.
			db.addProtocolHistory(getId(), newId, getDurationSec());
			ParBase shortObj = proto.serializeShort();
			sendPacketToAll("add-protocol", shortObj);
			logger.info("Protocol updated in DB: expId:"+getId()+" protoId:"+newId);
		}
		catch(SQLException e) {
			logger.warning("Error updating protocol in DB: expId="+getId()+": "+e.toString());
		}
	}
	
	
	/**
	 * Creates a new idle experiment row in the database, tells clients, then starts a new loop
	 * thread; on a database failure the loop is not started.
	 */
	private void startIdle() {
		experiment.groupInfo.copyFrom(group.getInfo());
		experiment.makeIdle();
		// The idle protocol is rebuilt from the group only while it is marked as partially loaded.
		if(idleProto.isPartialLoad()) {
			buildIdleFromGroup();
		}
		try {
			expLoop.createExperiment(null, idleProto);
			ParMap.Builder bld = new ParMap.Builder();
			bld.put("experiment", experiment.serializeFull());
			bld.put("protocol", idleProto.serialize()); // send full-blown protocol
			sendPacketToAll("start-idle", bld.getMap());
			expLoop.startup();
		}
		catch (ModuleException e) {
			logger.log(Level.SEVERE, "", e);
			sendPacketToAll("#start-idle", e.toString());
		}
	}
	
	/**
	 * Waits for the idle loop thread to end before the caller reuses the experiment object.
	 */
	private void finishIdle() throws InterruptedException {
		expLoop.stop(ExperimentLoop.STOP_USER);
		sendPacketToAll("stop-idle");
		
		// A renamed idle run is kept, so it is read into the recorded experiments like a finished
		// experiment.
		if(!"[Idle]".equals(experiment.getName())) {
			// Idle was named and will become a record. Put it to recorded experiments.
			RecordedExperimentsSubSystem recordedSys = Server.getInstance().recordedExperiments();
			try(Connection conn = db.createConnection()) {
				recordedSys.readExperimentFromDb(conn, getId());
			} catch (SQLException e) {
				db.handleSQLException(e);
			}
		}
	}
	
	// --- can be called by scheduler
	void handleStartExperiment(Object connId, PersonBase person, ParBase startObj) {
		if(scheduler != null && scheduler.isScheduled()) {
			if(connId != null) sendPacket(connId, "#start", "An experiment is scheduled");
			return;
		}
		if(experiment.isRecording()) { // error
			if(connId != null) sendPacket(connId, "#start", "Experiment already running");
			return;
		}
		if(db.inMaintenance()) {
			sendPacket(connId, "#start", "DB maintenance in progress");
			return;
		}
		if(person == null) {
			sendPacket(connId, "#start", "No such person");
			return;
		}
		
		// The idle run is ended first; if waiting is interrupted, the start is abandoned and the
		// interrupt flag is restored for the caller.
		try {
			finishIdle();
		}
		catch (InterruptedException e1) {
			sendPacket(connId, "#start", "Interrupted when finishing Idle");
			Thread.currentThread().interrupt();
			return;
		}
		// do deserialize
		ParBase expObj = startObj.get("experiment");
		experiment.deserialize(expObj);
		
		// Without the duration license, planned time is capped at 864000 seconds, that is ten
		// days.
		if(!Server.hasFeature(Feature.EXP_TIME) && experiment.getPlannedDurationSec() > 864000) {
			logger.warning("Experiment duration shorten due to limited license");
			experiment.setPlannedDurationSec(864000);
		}
		
		experiment.startedBy = person.getFullName();
		experiment.setStartedById(person.getId());
		// set group params of the experiment now
		experiment.groupInfo.copyFrom(group.getInfo());

		// do protocol deserialize
		ParBase protoObj = startObj.get("protocol");

		// Start time is taken before the protocol is loaded and is then handed to makeRecording.
		long startMs = System.currentTimeMillis();
		synchronized (recordingProto) {
			recordingProto.deserialize(protoObj); // copy arg proto to current
		}

		experiment.makeRecording(startMs);

		// proto loaded so do start experiment sequence
		try {
			// Inserts the experiment and its protocol in the database and gives the experiment a
			// new id.
			expLoop.createExperiment(connId, recordingProto);

			String msg = "Starting experiment '"+getName()+"' #"+getId()+" on "+group.getKey()+" by "+
					experiment.startedBy;
			logger.info(msg);
			Server.getWatchDog().notifyUser("experiment", WatchDogEventType.INFO, msg);

			ParMap.Builder bld = new ParMap.Builder();
			bld.put("experiment", experiment.serializeFull());
			bld.put("protocol", protoObj);
			
			// Other clients get the full experiment; the requester gets only the short form in
			// start-notify.
			sendPacketToAllBut(connId, "start", bld.getMap());

			ParMap.Builder bldNotify = new ParMap.Builder();
			bldNotify.put("experiment", experiment.serialize());
			bldNotify.put("protocol", protoObj);
			sendPacket(connId, "start-notify", bldNotify.getMap());
			
			// The loop thread initializes accessories before the first checkpoint.
			expLoop.startup(); // will initialize accessories
		}
		catch (ModuleException e) {
			logger.log(Level.SEVERE, "", e);
			sendPacketToAll("#start", e.toString());
		}
	}
	
	/**
	 * Only the person who started the experiment or an admin may stop it.
	 */
	private void handleStopExperiment(Object connId) {
		if(!experiment.isRecording()) { // error
			if(connId != null) sendPacket(connId, "#stop", "Experiment not running");
			return;
		}
		PersonBase person = Server.getPerson(connId);
		if(person==null) {
			sendPacket(connId, "#stop", "No such person");
			return;
		}

		String personName = person.getFullName();
		int userId = person.getId();
		if(!person.hasAccess(Role.ADMIN) && userId != experiment.getStartedById()) {
			logger.warning("Experiment stop not allowed on "+path()+" expId:"+getId()+" by "+personName);
			sendPacket(connId, "#stop", "User "+personName+" cannot stop experiment started by "+experiment.startedBy);
			return;
		}
		if(db.inMaintenance()) {
			sendPacket(connId, "#stop", "DB maintenance in progress");
			return;
		}
		
		String msg = "Stopping experiment '"+getName()+"' expId:#"+getId()+" on "+group.getKey()+" by "+personName;
		logger.info(msg);

		experiment.stoppedBy = personName;
		experiment.setStoppedById(userId);

		// User stops wait for the loop thread to end before closing, so the record is complete
		// when it is read back.
		try {
			expLoop.stop(ExperimentLoop.STOP_USER);
		}
		catch (InterruptedException e1) {
			sendPacket(connId, "#stop", "Interrupted when stoping Experiment");
			Thread.currentThread().interrupt();
			return;
		}
		
		closeExpAndStartIdle();

	}
	
	/**
	 * Sends stop, reads the finished experiment into the recorded experiments, clears the
	 * recording protocol and starts a new idle experiment; a database failure skips the read but
	 * idle still starts.
	 */
	private void closeExpAndStartIdle() {
		try(Connection conn = db.createConnection()) {
			// Recorded experiment in memory is complete so we can send it now
			String msg = "Finishing experiment #"+experiment.getId()+" "+experiment.getName()+" on "+group.getKey();
			logger.info(msg); 
			Server.getWatchDog().notifyUser("experiment", WatchDogEventType.INFO, msg);
			sendPacketToAll("stop");
			RecordedExperimentsSubSystem recordedSys = Server.getInstance().recordedExperiments();
			recordedSys.readExperimentFromDb(conn, getId());
		} catch (SQLException e) {
			db.handleSQLException(e);
		}

		// start new 'idle' experiment
		synchronized (recordingProto) {
			recordingProto.clear();
		}
		startIdle();
	}
	
	// -- wait until experiment is finished
	public void waitTerminated() throws InterruptedException {
		if(expLoop.currentThread != null) {
			expLoop.waitState(ModuleState.STOPPED, 10000);
		}
	}
	
	/**
	 * Returns true when it started the subsystem, false when the loop was already started.
	 */
	public synchronized boolean checkedStartup() throws ModuleException {
		if(!isStarted()) {
			startup();
			return true;
		}
		else {
			logger.info(path()+" expId:"+getId()+" already started");
			return false;
		}
	}
	
	// --- startup and shutdown ---
	@Override
	public synchronized void startup() throws ModuleException {
		super.startup();
		// check Idle
		ConfigSession cfg = ConfigSession.getInstance();
		// -1 means the session holds no experiment for this group.
		int continuingExpId = cfg.getGroupIntProperty(group, "expId", -1);
		boolean isContinuingExpId = false;
		if(continuingExpId != -1) {
			// there is some experiment
			try(Connection conn = db.createConnection()) {
				if(readLiveExperimentFromDb(conn, continuingExpId)) {
					isContinuingExpId = true;
				}
			}
			catch (SQLException ex) {
				db.handleSQLException(ex);
				throw new ModuleException(ex);
			}
			catch (Exception ex) {
				throw new ModuleException(ex);
			}
		}
		// A resumed experiment keeps its stored id; no new experiment row is created.
		if(isContinuingExpId) { // all done
			try(Connection conn = db.createConnection()) {
				readAccessoriesFromDb(conn);
			} catch (SQLException ex) {
				db.handleSQLException(ex);
				throw new ModuleException(ex);
			}
			
			// fill accessories
			fillAccManagerFromGroup();
			
			// Must be set before the loop starts, since getProtocol and the loop's stop rules
			// depend on it.
			experiment.setRecording(true); // important!
			// set experiment duration
			long t = System.currentTimeMillis();
			// Adding 10 ms before dividing lets a duration just under a whole second count as that
			// second: 4995 ms gives 5 s.
			experiment.durationSec = (int)((t - experiment.getStartMs() + 10) / 1000);
			addEvent("Experiment restored after server startup");
			logger.info("Loaded live experiment #"+continuingExpId+" for group "+getGroup().getName());
		}
		else {
			// An id that was set but not found in the database is logged and replaced by a new
			// idle experiment.
			if(continuingExpId >= 0) {
				// the experiment was not found in DB
				logger.severe("Experiment #"+continuingExpId+" was not found in DB for group "+getGroup().getName());
			}
			// create new experiment for Idle
			experiment.groupInfo.copyFrom(group.getInfo());
			experiment.makeIdle();
			buildIdleFromGroup();
			expLoop.createExperiment(null, idleProto);
			logger.info("Created idle experiment #"+getId()+" for group "+getGroup().getName());
		}
		// Runs in both cases, so the loop thread always starts after a successful startup.
		expLoop.startup();
	}
	
	@Override
	public synchronized void shutdown() throws ModuleException {
		super.shutdown();
		if(scheduler != null) scheduler.shutdown();
		expLoop.shutdown();
	}
		
	// --- isRecording ---
	@Override
	public boolean isRecording() {
		return experiment.isRecording();
	}
	
	public Protocol getProtocol() {
		if(experiment.isRecording()) return recordingProto;
		return idleProto;
	}
	
	// check if named accessory must be sampled in the present period
	boolean actionExpected(int expTimeSecP, ServerAccessoryBase<?, ?> acc) {
		if(acc == null || acc.getType() == EAccessoryType.ARTIFICIAL) {
			return false;
		}
		try {
			boolean now = expTimeSecP == getDurationSec();
			ProtoConfig config;
			// For the current second the accessory's running config is used; for other times the
			// cycle is evaluated at that time in checking-only mode.
			if(now) { // most frequent case: no need to fetch SPs
				config = acc.getProtoConfig();
			}
			else {
				config = getPhaseConfig(expTimeSecP, acc.getKey());
			}
			return acc.recordingActionExpected(now, expTimeSecP, protoPeriodSec, masterActionPeriodSec, config);
		} catch (Exception e) {
			return false;
		}
	}
	
	// --- period
	@Override
	public int getCheckerPeriodSec() {
		return checkerPeriodSec;
	}
	@Override
	public void setCheckerPeriodSec(int checkerPeriodSec) {
		this.checkerPeriodSec = checkerPeriodSec;
		if(this.checkerPeriodSec < MIN_PROTO_PERIOD_SEC) protoPeriodSec = MIN_PROTO_PERIOD_SEC;
		else protoPeriodSec = this.checkerPeriodSec;
	}
	
	// --- algorithms ---
	public void breakAccessoryLine(int expTimeTenths, ServerAccessoryBase<?, ?> acc) {
		Object extraVal = acc.createExtraValue();
		boolean isError = acc.hasError();
		addAccessoryRecord(expTimeTenths, acc, isError, Double.NaN, acc.getValue(), extraVal, true);
	}
	
	// make sure that the last line in DB has approved config value
	private void confirmAccessoryLine(int expTimeTenths, ServerAccessoryBase<?, ?> acc) {
		Object extraVal = acc.createExtraValue();
		boolean isError = acc.hasError();
		addAccessoryRecord(expTimeTenths, acc, isError, acc.getValue() , acc.getValue(), extraVal, true);
	}

	
	// store accessory record in DB and send to client
	public void addAccessoryRecord(int expTimeTenths, ServerAccessoryBase<?, ?> acc, boolean isError, double numVal, double oldVal, 
			Object extraVal, boolean saveToDb) {
		// A negative id means no experiment row exists yet, so nothing is stored or sent.
		if(getId() < 0) return; // experiment is not started. Skip any data.

		String key = acc.getKey();
		if(saveToDb) {
			// The remembered flag is consumed here, so each unstored sample adds at most one step
			// line.
			boolean contains = disclosedLines.remove(key);
			// if line was disclosed, save saw-tooth lines 
			boolean isDisclosed =  contains || acc.canDisclose() && !Double.isNaN(oldVal) && oldVal != numVal;
			
			String op = "add-new";
			// A disclosed change writes the old value one tenth earlier, giving a step: old 5.0
			// and new 7.0 at 1200 store (1199, 5.0) and (1200, 7.0).
			if(isDisclosed){
				// The extra point is skipped when the last write is not earlier than this time.
				if(acc.getLastWriteTenths() < expTimeTenths) {
					db.addDataAsync(getId(), key, expTimeTenths - 1, oldVal, null);
					synchronized (graphDataClients) {
						for(Object connId : graphDataClients) {
							sendPacket(connId, op, key, expTimeTenths - 1, oldVal, true, null, acc.hasWarning());
						}
					}
				}
			}
			
			db.addDataAsync(getId(), key, expTimeTenths, numVal, acc.getInfo());
			acc.setLastWriteTenths(expTimeTenths);
		}
		else {
			// remember this as potentially disclosed state. Add line when config value is comitted in next call
			if(acc.canDisclose() && !Double.isNaN(numVal)) {
				disclosedLines.add(key);
			}
		}
		
		// notify group listeners
		group.notifyAccessoryListeners(acc, expTimeTenths, numVal);
		
		sendAddNewToClients(acc, isError, saveToDb, expTimeTenths, numVal, extraVal);
	}
	
	/**
	 * Error samples are sent with the "#add-new" op; each open graph connection gets the same
	 * packet.
	 */
	public void sendAddNewToClients(IAccessory acc, 
			boolean isError,
			boolean saveToDb,
			int expTimeTenths, 
			double numVal, 
			Object extraVal) {
		String key = acc.getKey();
		String op = "add-new";
		if(isError) op = "#"+op;
		
		// send sample to all open graph windows
		synchronized (graphDataClients) {
			for(Object connId : graphDataClients) {
				sendPacket(connId, op, key, expTimeTenths, numVal, saveToDb, extraVal, acc.hasWarning());
			}
		}
	}
	
	// --- evaluate phase config of a cycle at given time
	private ProtoConfig getPhaseConfig(int expTimeSec, String cycleKey) throws EmptyProtocolException {
		Protocol protocol = getProtocol();
		ProtocolCycle cycle = protocol.getCycle(cycleKey);
		ProtoConfig config = null;
		if(cycle!=null) {
			try {
				config = expLoop.evaluatePhaseValue(expTimeSec, cycle, true); // checkingOnly
			}
			catch(EmptyProtocolException e) {
				throw e;
			}
			catch(Exception e) {
				logger.log(Level.WARNING, "Error retrieving phase config for "+cycleKey+" upTime:"+expTimeSec, e);
				throw e;
			}
		}
		else {
			throw new EmptyProtocolException(cycleKey);
		}
		return config;
	}
	
	// --- fill accessories from Group ---
	private void fillAccManagerFromGroup() {
		for(ServerAccessoryBase<?,?> acc : group.accessories()) {
			try(Connection conn = db.createConnection()) {
				addManagerAccessory(conn, acc);
			}
			catch(SQLException e) {
				db.handleSQLException(e);
			}
		}
	}

	// --- store ExpAccessory in DB --- 
	public void addManagerAccessory(IServerAccessory acc) {
		try(Connection conn = db.createConnection()) {
			addManagerAccessory(conn, acc);
		}
		catch(SQLException e) {
			db.handleSQLException(e);
			logger.log(Level.SEVERE, "", e);
			// do nothing
		}
	}
	
	private void addManagerAccessories(List<? extends IServerAccessory> accessories) {
		if(accessories == null) return;
		try(Connection conn = db.createConnection()) {
			for(IServerAccessory acc : accessories) {
				addManagerAccessory(conn, acc);
			}
		}
		catch(SQLException e) {
			db.handleSQLException(e);
			logger.log(Level.SEVERE, "", e);
			// do nothing
		}
	}

	/**
	 * New accessories are added to the experiment and stored under the experiment and device ids;
	 * known ones are updated in memory only, and a failed insert still keeps the accessory in the
	 * experiment.
	 */
	private void addManagerAccessory(Connection conn, IServerAccessory acc) {
		if(!experiment.containsAccessory(acc)) {
			ExpAccessory expAcc = new ExpAccessory(acc);
			experiment.addAccessory(expAcc);
			try {
				db.addAccessory(conn, expAcc, experiment.getId(), acc.getDevice().getId());
			} catch (SQLException e) {
				logger.severe("DB: Error storing accessories: "+e);
			}
		}
		else {
			experiment.updateAccessory(acc);
		}		
	}

	@Override
	public Collection<? extends IAccessory> accessories() {
		// overridden to add manager accessories
		Map<String, IAccessory> accsMap = new HashMap<>();
		for(IAccessory acc : super.accessories()) { // local accessories first
			accsMap.put(acc.getKey(), acc);
		}
		for(IAccessory acc : group.accessories()) { // Group overrides locals!
			accsMap.put(acc.getKey(), acc);
		}
		return accsMap.values();
	}

	@Override
	public IServerAccessory getAccessory(String accKey) {
		// Group accessories override local accessories!
		IServerAccessory acc = group.getAccessory(accKey);
		if(acc != null) return acc;
		return super.getAccessory(accKey);
	}
	
	
	// ------------------------------------
	/*
	 * Read experiment from DB (if exists) and deserialize it to live exp.
	 * Return false if no such experiment in database.
	 */
	private boolean readLiveExperimentFromDb(Connection conn, int expId) throws SQLException {
		if(expId < 0) return false;
		// load experiment from DB
		try (ResultSet set = db.loadExperiment(conn, expId)) {
			if(set == null) return false; // no such experiment
			boolean hasNext = set.next();
			if(hasNext) {
				loadExperiment(conn, set);
				try {
					loadProtocol(set);
				} catch (MessageException | IOException e) { // when this happens, fill recording (not Idle!) protocol from group
					buildRecordingFromGroup();
				}
			}
			DatabaseSupport.closeStatement(set);
			return hasNext;
			
		} catch (SQLException e) {
			logger.log(Level.SEVERE, "", e);
			throw e;
		}
	}

	// --- load Protocol from DB ---
	private void loadProtocol(ResultSet set) throws SQLException, MessageException, IOException {
		// load protocol
		ParBase protoObj = null;
		try(InputStream is = set.getBinaryStream("proto_data")) {
			protoObj = ParBase.loadZipFromStream(is);
		}
		catch(MessageException e) {
			logger.log(Level.SEVERE, "Error parsing binary protocol data from DB", e);
			throw e;
		}
		 catch (IOException e) {
			logger.log(Level.SEVERE, "Error loading protocol from DB", e);
			throw e;
		 }

		if(protoObj != null) {
			recordingProto.deserialize(protoObj);
			logger.info("Experiment protocol was loaded from DB: expId="+getId());
		}
	}
	
	// --- Send experiment, protocol and action period to connection ---
	private void sendSettings(Object connId) { 
		ParMap.Builder bld = new ParMap.Builder();
		
		bld.put("experiment", experiment.serializeFull());
		
		Protocol proto = getProtocol();
		ParBase serProto = proto.serialize();
		bld.put("protocol", serProto);
		
		bld.put("acc-period", masterActionPeriodSec);
		
		sendPacket(connId, "settings", bld.getMap());
		
		if(logger.isLoggable(Level.FINE)) {
			logger.fine("Experiment settings packet sent: "+getGroup().getKey());
		}
	}

	/**
	 * Devices, then subsystems, then accessories are initialized, each in its own try so one
	 * failure does not stop the rest.
	 */
	private void initializeAccessories() {

		for(Device<?, ?> dev : group.devices()) {
			try {
				dev.initializeState();
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception in "+dev.getKey()+".initializeState", e);
			}
		}
		for(IDeviceSubSystem isys : group.subSystems(false)) {
			DeviceSubSystem sys = (DeviceSubSystem)isys;
			try {
				sys.initializeState();
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception in "+sys.getKey()+".initializeState", e);
			}
		}
		
		Collection<ServerAccessoryBase<?, ?>> accessories = group.accessories();
		int upTimeSec = getDurationSec();

		Protocol protocol = getProtocol();
		synchronized(protocol) {
			// initialize state of all accessories
			for(ServerAccessoryBase<?, ?> srvAcc : accessories) {
				try {
					srvAcc.initializeState(this);
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception in "+srvAcc.getKey()+".initializeState", e);
				}
			}
		}

		// A run resumed past its first checker period breaks each line just before now: at 300 s
		// the break is at 2999 tenths, so restored data does not join across the gap.
		boolean isContinue = upTimeSec > checkerPeriodSec;
		for(ServerAccessoryBase<?, ?> srvAcc : accessories) {
			// when continuing, break the line just before the current time
			if(isContinue) {
				breakAccessoryLine(upTimeSec*10 - 1, srvAcc);
			}

		}
	}

	@Override
	public PropertyMap context() {
		return experiment.context();
	}
	
	/**
	 * Each accessory finishes under the protocol lock; failures are logged and the rest still
	 * finish.
	 */
	private void finishAccessories() {
		Collection<ServerAccessoryBase<?, ?>> accessories = group.accessories();
		Protocol protocol = getProtocol();
		synchronized(protocol) {
			// finish state of all accessories
			for(ServerAccessoryBase<?, ?> srvAcc : accessories) {
				try {
					srvAcc.finishState(this);
				}
				catch(Exception e) {
					logger.log(Level.SEVERE, "Exception in "+srvAcc.getKey()+".finishState", e);
				}
			}
		}
	}
	
	/**
	 * Returns the stored value preceding the current duration, or NaN when there is no row, the
	 * value is null or the query fails.
	 */
	public double getLastDBValue(String accKey) {
		// synchronous
		try (Connection conn = db.createConnection();
				ResultSet set = db.loadPrecedingData(conn, getId(), accKey, getDurationSec())) {
			if(set != null && set.next()) {
				final Number value = (Number)set.getObject("value");
				return value==null ? Double.NaN : value.doubleValue();
			}
		} catch (SQLException e) {
		}
		return Double.NaN;
	}
	
	//--- nested class to implement experiment loop. Performs check periodically
	private class ExperimentLoop implements Runnable, psi.bioreactor.core.module.Module {
		private static final int SLEEP_TIME = 500;
		// stopping reason
		private static final int STOP_UNKNOWN = 0;
		private static final int STOP_SHUTDOWN = 1;
		private static final int STOP_USER = 2;
		private static final int STOP_FINISH = 3;
		private static final int STOP_SCRIPT = 4;
		
		/**
		 * Written by stop and shutdown on request threads and read by the loop thread when it
		 * ends.
		 */
		private int stopType;
		private volatile ModuleState threadState;
		private Thread currentThread;
		
		/**
		 * A group-level check period overrides the global one, which defaults to one second.
		 */
		public ExperimentLoop() {
			ConfigSession config = ConfigSession.getInstance();
			int period = config.getIntProperty("experiment.checkPeriod", CHECKER_PERIOD_SEC);
			setCheckerPeriodSec(config.getGroupIntProperty(group, "experiment.checkPeriod", period));

			threadState = ModuleState.CREATED;
		}
		
		/**
		 * Polls every 10 ms, timeoutMs / 10 times: 10000 ms gives 1000 checks, then returns
		 * silently.
		 */
		public void waitState(ModuleState newState, int timeoutMs) throws InterruptedException{
			int i = timeoutMs / 10;
			while(threadState != newState && i-- > 0) {
				Thread.sleep(10);
			}
		}
		
		/**
		 * True from the first startup onward, including after the thread stopped; only a
		 * never-started loop reports false.
		 */
		public boolean isStarted() {
			return threadState != ModuleState.CREATED;
		}
		
		// Register information about the new experiment in DB ---
		private void createExperiment(Object connId, Protocol proto) throws ModuleException {
			try(Connection conn = db.createConnection()) {
				int expId = db.addExperiment(conn, experiment, null);
				experiment.setId(expId);
				
				// Add protocol
				proto.expId = getId(); 
				addProtocolHistory(connId, proto, true);
	
			} catch (SQLException e) {
				db.handleSQLException(e);
				logger.log(Level.SEVERE, "", e);
				throw new ModuleException(e);
			}
			
			experiment.clearAccessories();
			// fill accessories
			fillAccManagerFromGroup();
		}

		@Override
		public synchronized void startup() throws ModuleException {
			group.saveExperimentToSession();
			threadState = ModuleState.START_PENDING;
			currentThread = new Thread(this, getKey());
			currentThread.start(); // will change state to STARTED
		}

		@Override
		public synchronized void shutdown() throws ModuleException {
			addEvent("Server shutdown");
			stopType = STOP_SHUTDOWN;
			threadState = ModuleState.STOP_PENDING;
			if(logger.isLoggable(Level.FINEST))
				logger.log(Level.FINEST, "Thread shutdown request: " + getKey());
		}
		
		/**
		 * Waits for the thread to end unless it is the loop thread stopping itself or a script
		 * stop.
		 */
		public synchronized void stop(int stopTypeP) throws InterruptedException {
			stopType = stopTypeP;
			threadState = ModuleState.STOP_PENDING; // shutdown
			Thread current = Thread.currentThread();
			if(currentThread != current && stopType != STOP_SCRIPT) {
				// check if the same thread
				// If not the same, wait for the thread to exit
				if(logger.isLoggable(Level.FINEST))
					logger.log(Level.FINEST, "Thread stop request: " + getKey());
				waitTerminated();
			}
			if(logger.isLoggable(Level.FINEST))
				logger.log(Level.FINEST, "Thread stopped: " + getKey());
		}
		
		@Override
		public ModuleState state() {
			return threadState;
		}

		@Override
		public String getKey() {
			return "exp-loop-"+group.getKey();
		}
		
		@Override
		public void run() {
			stopType = STOP_UNKNOWN;
			threadState = ModuleState.STARTED;

			experiment.start();

			logger.info("Thread started");

			// idle experiment gets configured planned duration
			ConfigSession cfg = ConfigSession.getInstance();
			// An idle run gets a planned duration only when the session property is positive;
			// otherwise idle never finishes by time.
			int idleDurationSec = cfg.getIntProperty("experiment.idleDurationSec", 0);
			if(idleDurationSec > 0 && !experiment.isRecording()) {
				experiment.setPlannedDurationSec(idleDurationSec);
			}
			 
			// loop until stopped
			long t1 = System.currentTimeMillis();
			experiment.durationSec = (int)((t1 - experiment.getStartMs() + 10) / 1000);
			
			initializeAccessories();
			controllersManager.experimentStarted();
			
			// After this drain, new get-settings requests are answered directly since the loop
			// counts as started.
			synchronized (expLoop) {
				// send response to all incoming requests for settings
				if(sendSettingsRequests != null) {
					for(Object connId : sendSettingsRequests) {
						sendSettings(connId);
					}
					sendSettingsRequests = null;
				}
			}

			// The watchdog limit is 10000 times the checker period, for example 10000 for a
			// one-second period.
			Server.getWatchDog().register(getKey(), 10000 * checkerPeriodSec);
			while(threadState == ModuleState.STARTED) {
				Server.getWatchDog().alive(getKey());
				
				// An interrupt marks the stop, but the iteration still runs and the sleep then
				// ends the loop.
				if(Thread.currentThread().isInterrupted()) {
					logger.log(Level.SEVERE, "Thread interrupt requested");
					threadState = ModuleState.STOP_PENDING;
				}
					
				// Checking experiment duration first
				experiment.durationSec = (int)((t1 - experiment.getStartMs() + 10) / 1000);
				
				// Example: with 3600 s planned, the loop stops at the first check with 3601 s.
				if(experiment.isRecording() || idleDurationSec > 0) {
					if(getDurationSec() > experiment.getPlannedDurationSec()) {
						stopType = STOP_FINISH;
						threadState = ModuleState.STOP_PENDING;
						break;
					}
				}
				
				// performing check points
				try {
					checkPoint();
				}
				catch(Exception e) { // all generic Exceptions from checkPoint are non-serious! 
					logger.log(Level.SEVERE, "Exception in checkpoint at "+getDurationSec()+"sec", e);
					// ignore all and proceed to the next period
				}
				long t2 = System.currentTimeMillis();
				
				// to compute a new target time, we must ignore the relation between
				// t1 and t2, because specifically t1 may be messed (earlier or later) by user
				// day clock settings (winter time/summer time change)
				// Thus PERIOD SYNCHRONIZATION IS TAKEN FROM TIME POINT T2!
				
				// checking timing
				int checkerPeriodMs = checkerPeriodSec * 1000;
				// With a 1000 ms period, a check of 600 ms leaves room to detect accessories,
				// while one of 800 ms skips detection without a warning.
				if(t2 - t1 > checkerPeriodMs) {
					logger.warning("Experiment checkpoint too long: "+(t2 - t1));
				}
				else if(t2 - t1 < checkerPeriodMs - 300) {
					// checking is short enough, can afford to call detect accessories
					try {
						detectAccessories(t2);
					} catch (Exception e) {
						logger.log(Level.WARNING, "Error detecting accessories", e);
					}
					t2 = System.currentTimeMillis(); // reload time
				}
					
				// computing remaining sleep time until the next period start time
				long upTimeMs = t2 - experiment.getStartMs();
				// add (period_time - uptime MOD period_time) 
				// to sync time with actual measurements
				long until = t2 + (checkerPeriodMs - (upTimeMs % checkerPeriodMs));
				if(!activeSleepUntil(t2, until)) {
					break; // exit a break condition
				}
				t1 = System.currentTimeMillis();
			} // while
			
			// deregister from WD since no more alive() calls will be done
			Server.getWatchDog().unregister(getKey());
			
			// Duration is recomputed so the last checkpoint and the stored end use the real stop
			// time.
			t1 = System.currentTimeMillis();
			experiment.durationSec = (int)((t1 - experiment.getStartMs() + 10) / 1000);
			
			try {
				lastCheckPoint();
			}
			catch(Exception e) {
				logger.log(Level.SEVERE, "Exception in lastCheckpoint at "+getDurationSec()+"sec", e);
			}
			finishAccessories();
			
			String termination = computeTermination();
			boolean wasIdle = !experiment.isRecording(); 
			logger.log(Level.INFO, "Thread stopped: reason="+termination);
			
			// A recording experiment ended by server shutdown is left open in the database; idle
			// runs and all other stops are ended.
			if(stopType != STOP_SHUTDOWN || wasIdle) {
				// correct end-of-experiment (idle or user stop)	
				experiment.stop(termination);
				
				controllersManager.experimentFinished();
				
				try(Connection conn = db.createConnection()) {
					db.endExperiment(conn, experiment);
					Level level = wasIdle ? Level.FINE : Level.INFO;
					if(logger.isLoggable(level))
						logger.log(level, "End experiment #"+experiment.getId()+" "+experiment.getName()+": "+experiment.termination);
				} catch (SQLException e) {
					db.handleSQLException(e);
					logger.log(Level.SEVERE, "", e);
				}
				
				// save final experiment properties to session
				if(!wasIdle) {
					group.saveExperimentToSession();
				}
			}
			
			// Only finished and script stops reopen idle here; a user stop is closed by the
			// request handler, and shutdown opens nothing.
			if(stopType == STOP_FINISH || stopType == STOP_SCRIPT) {
				// prepare delayed call to start Idle
				TimerTask task = new TimerTask() {
					@Override
					public void run() {
						closeExpAndStartIdle();
					}
				};
				// The timer runs 100 ms later on a daemon thread, after this thread has set
				// STOPPED and ended.
				Timer delayedStart = new Timer("start-idle", true); // must be daemon
				delayedStart.schedule(task, 100); // after a while, current thread will be dead
			}
			// Set last, so waitState only returns once all the cleanup above is done.
			threadState = ModuleState.STOPPED;
		}
		
		// sleep in short steps until the given time, stop early on state change
		private boolean activeSleepUntil(long t, long until) {
			long diff = until - t;
			if(logger.isLoggable(Level.FINEST))
				logger.finest("Exp loop sleep : " + diff);
			while(diff > 0) {
				if(threadState!= ModuleState.STARTED) {
					// safely stop on request or state change
					logger.log(Level.INFO, path()+" expId:"+getId()+" stop requested");
					return false;
				}
				long sleep = Math.min(diff, SLEEP_TIME);
				try {
					Thread.sleep(sleep);
				} catch (InterruptedException e) {
					// stop immediately
					threadState = ModuleState.STOP_PENDING;
					logger.log(Level.SEVERE, path()+" expId:"+getId()+" interrupted");
					return false;
				}
				// recompute timer in the case of change of current time
				t = System.currentTimeMillis();
				diff = until - t;
			}
			return true;
		}

		// --- evaluate phase config of a cycle at given time
		private ProtoConfig evaluatePhaseValue(int expTimeSec, ProtocolCycle cycle, boolean checkingOnly) throws EmptyProtocolException {
			ProtocolCycle.CycleEval eval = cycle.evaluatePhaseValue(LiveExperimentSubSystem.this, expTimeSec, checkingOnly);
			IStage stage = cycle.getStage(eval.stageIdx);
			AbstractPhase<?> phType = stage.getCurrentPhaseType();
			boolean isConfigPhase = phType.isConfig();
			 
			if(eval.val instanceof ProtoConfig) {
				return (ProtoConfig)eval.val;
			}
			else {
				return ProtoConfig.build(isConfigPhase, phType.getKey(), eval.val, eval.inStageTimeSec);
			}
		}
		
		// --- local checkpoint. Called from run()
		private void checkPoint() {
			int upTimeSec = getDurationSec();
			
			// protocol period defines frequency for cycles to control.
			if(upTimeSec % protoPeriodSec == 0) { // To set configurations and adjust accessories if needed
				Protocol protocol = getProtocol();
				synchronized(protocol) {
					// mark all accessories with empty cycles. It is a preliminary step before configuration
					for(ProtocolCycle cycle : protocol.cycles()) {
						ServerAccessoryBase<?, ?> acc = group.getAccessory(cycle.getKey());
						if(acc!=null && cycle.isEmpty()) {
							acc.setRunningProtoConfig(ProtoConfig.EMPTY);
						}
					}
					for(ProtocolCycle cycle : protocol.cycles()) {
						try {
							configureAccessoryCycle(upTimeSec, cycle);
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "Exception while evaluating protocol cycle "+cycle.getKey(), e);
						}
					}
					for(DeviceSubSystem sys : group.subSystems(false)) {
						try {
							sys.checkProtocol(upTimeSec);
						}
						catch (Exception e) {
							logger.log(Level.SEVERE, "Exception in subsystem check protocol: "+sys.path(), e);
						}
					}
				}
			}
			// Runs at every checkpoint, whether or not protocol work ran.
			controllersManager.checkPoint(upTimeSec);

			Collection<ServerAccessoryBase<?, ?>> accessories = group.accessories();
			
			// FIRST STEP: resume only
			for(ServerAccessoryBase<?, ?> srvAcc : accessories) { // early resume;
				prepareAccessoryAction(upTimeSec, srvAcc, accessories);
			}
			// SECOND STEP: query accessories
			for(ServerAccessoryBase<?, ?> srvAcc : accessories) {
				doAccessoryAction(upTimeSec, srvAcc, accessories);
			}
			// THIRD STEP: subsystems and devices
			for(IDeviceSubSystem sys : group.subSystems(false)) {
				try {
					((DeviceSubSystem)sys).doActionWrapper(upTimeSec);
				}
				catch(Exception e) { // device sys may raise exceptions
					logger.severe("Error in subsystem doAction: "+((DeviceSubSystem)sys).path()+": "+ e);
				}
			}
			// FOURTH STEP: all devices can do something regardless subsystems result
			for(Device<?, ?> device : group.devices()) {
				try {
					device.doActionWrapper(upTimeSec);
				}
				catch(Exception e) { // device may raise exceptions
					logger.severe("Error in device doAction: "+device.path()+": "+ e);
				}
			}
		}
		
		/**
		 * Accessories under a controller and accessories with empty cycles keep their config; an
		 * empty evaluation sets EMPTY.
		 */
		private void configureAccessoryCycle(int upTimeSec, ProtocolCycle cycle) {
			String accKey = cycle.getKey();
			ServerAccessoryBase<?, ?> acc = group.getAccessory(accKey);
			if(acc==null) {
				return; // no such accessory in group
			}	
			String controlledBy = acc.getControlledBy();
			boolean isControlled = controlledBy != null;

			if(!isControlled && !cycle.isEmpty()) { // Configure anyway even is idle
				try {
					ProtoConfig protoConf = evaluatePhaseValue(upTimeSec, cycle, false);
					acc.setRunningProtoConfig(protoConf);
				}
				catch(EmptyProtocolException e) {
					acc.setRunningProtoConfig(ProtoConfig.EMPTY);
				}
			} // if !controlled && !empty	
		}

		// Preliminary resume
		private void prepareAccessoryAction(int upTimeSec, ServerAccessoryBase<?, ?> srvAcc, 
				Collection<ServerAccessoryBase<?, ?>> accessories) {
			Device<?, ?> device = srvAcc.getDevice();				
			if(!device.isAlive() || !device.isUserland())
				return; // not ready, do nothing
			
			if(srvAcc instanceof ISuspendableAccessory) {
				ISuspendableAccessory suspAcc = (ISuspendableAccessory)srvAcc;
				suspSupport.resumeFrozenSuspendable(suspAcc, upTimeSec);
			}
			if(srvAcc instanceof IExtendedAccessory) {
				// Suspend all suspendables except this one
				IExtendedAccessory extAcc = (IExtendedAccessory)srvAcc;
				suspSupport.suspendAll(extAcc, accessories, group, false); 
			}					
		}
		
		
		// Action routine
		private void doAccessoryAction(int upTimeSec, ServerAccessoryBase<?, ?> srvAcc, 
				Collection<ServerAccessoryBase<?, ?>> accessories) {
			Device<?, ?> device = srvAcc.getDevice();				
			if(!device.isAlive() || !device.isUserland())
				return; // not ready, do nothing
			boolean recordingActionExpected = actionExpected(upTimeSec, srvAcc);
			boolean reportingActionExpected = srvAcc.reportingActionExpected(upTimeSec);
			if(recordingActionExpected || reportingActionExpected) {
				try {
					srvAcc.doActionWrapper(upTimeSec, recordingActionExpected, reportingActionExpected, false);
				}
				catch(Exception e) { // accessory may raise anything
					logger.log(Level.SEVERE, "Accessory caused an exception: "+srvAcc.getKey(), e);
				}
			}	
		}

		// call each subsystem to check devices state change
		private void detectAccessories(long nowMs) {
			for(IDeviceSubSystem isys : group.subSystems(false)) {
				DeviceSubSystem sys = (DeviceSubSystem)isys;
				Device<?, ?> dev = sys.getDevice();
				if(!dev.isAlive() || !dev.isUserland())
					continue; // not ready, do nothing
				sys.detectAccessories(nowMs);
			}
		}
		
		/**
		 * Every accessory is handled and suspensions cleaned up before the first failure is
		 * rethrown.
		 */
		private void lastCheckPoint() throws Exception {
			Collection<ServerAccessoryBase<?, ?>> accessories = group.accessories();
			logger.info("Last experiment checkpoint #"+getId());
			
			Exception ex = null;
			for(ServerAccessoryBase<?, ?> srvAcc : accessories) {
				// check if suspended at the end of the experiment
				try {
					srvAcc.handleAccessoryChange(true, srvAcc.getValue());
					// resume the line if suspended
					if(srvAcc.isSuspended()) {
						srvAcc.resume(getDurationSec(), true);
					}
				}
				catch(Exception e) {
					if(ex == null) ex = e;
					// disclose error info later
				}
			}
			suspSupport.cleanUp();
			if(ex != null) throw ex;
		}
		
		
		/**
		 * A pending stop maps its stop type to a word; the UNKNOWN state gives "error" and any
		 * other state an empty text.
		 */
		private String computeTermination() {
			String termination = "";
			switch(threadState) {
			case STOP_PENDING :
				switch(stopType) {
				case STOP_UNKNOWN :
					termination = "interrupted";
					break;
				case STOP_SHUTDOWN :
					termination = "shutdown";
					break;
				case STOP_USER :
				case STOP_SCRIPT :
					termination = "stopped";
					break;
				case STOP_FINISH :
					termination = "finished";
				}
				break;
			case UNKNOWN :
				termination = "error";
				break;
			default :// STOPPED :
				termination = "";
			}
			return termination;
		}
	}
}
