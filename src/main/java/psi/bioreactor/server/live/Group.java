package psi.bioreactor.server.live;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.GroupInfo;
import psi.bioreactor.core.module.Initiator;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.scripting.accessories.AccessoryListener;
import psi.bioreactor.core.scripting.accessories.IAccessory;
import psi.bioreactor.core.scripting.device.IDevice;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.scripting.device.IGroup;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.message.packet.PacketHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.accessories.IExtendedAccessory;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.scripting.IServer;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

/**
 * A {@link Group} represents a collection of devices which are controlled as one unit,
 * in contrast to individual {@link Device}s which are controlled separately.
 */
public class Group extends PacketHandler implements psi.bioreactor.core.module.Module, IGroup {
	
	private static final Logger logger = Logger.getLogger(Group.class.getName());
	
	// The experiment subsystem of this group
	private LiveExperimentSubSystem experimentSys;
	
	public GroupInfo info;
	private DeviceListSubSystem deviceListSys;
	private AccessoryListenerRegistry accListeners;
	private final Initiator init;
	private boolean hasReadyDevice; // at least one ready device

	// Constructors
	// ------------
	// Important: don't add members unless you add the defaults for them in the respective constructor!
	
	/** Constructor for a "real" group (not the default group). */
	public Group(GroupInfo info, DeviceListSubSystem parent) {
		super(info.key, parent);
		this.deviceListSys = parent; // point to the parent DeviceListSubSystem
		this.info = info;
		
		// 1 initialized device needed for experiment startup
		init = new Initiator(1) {
			@Override
			protected void afterInit() {
				// The experiment subsystem is started only if at least one device reported ready.
				// Otherwise initialization completes without starting it.
				if (hasReadyDevice) {
					// Todo: maybe dont't start if empty?
					logger.info("Group initialized: " + Group.this +" (" +this +")");
					try {
						experimentSys.checkedStartup();
					} catch (ModuleException e) {
						logger.log(Level.SEVERE, "Error starting experiment subsystem: " +Group.this.path(), e);
					}
				}
			}
		};
		
		MasterPacketOperationHandler handler = new MasterPacketOperationHandler() {
			@Override
			public void handlePacket(Object connId, String op, ParBase o, boolean isError) {
				switch (op) {
				case "get-name":
					sendPacket(connId, "name", getName());
					break;
				case "set-name":
					// Todo: if in starting/shutting down, do ignore
					String newName = o.getString();
					// A name already held by a group is refused with a "#name" error packet, and
					// the name stays unchanged.
					Group g = (Group) getServer().getGroupByName(newName);
					if (g == null) {
						setName(newName);
					} else {
						Group.this.sendPacket(connId, "#name", "Group "+newName+" already exists");
					}
					break;
				}
			}
		};
		setMasterHandler(handler);

		// Devices/DeviceStubs will be added to the Group once startup() is called
		
		// Experiment subsystem
		experimentSys = new LiveExperimentSubSystem(this);
	}
	
	/** Constructor only for a default group (unassigned devices). */
	public Group(DeviceListSubSystem parent) {
		super("<unassigned>", parent);
		this.init = new Initiator(1) {
			@Override
			protected void afterInit() {}
		};
		this.info = new GroupInfo("<unassigned>", "<unassigned>", "Default group");
	}
	
	@Override
	public void startup() throws ModuleException {
		logger.info("Group startup: " +getKey() +" " +init);
		// Resetting first means a restart counts inits afresh instead of adding to the counts from
		// an earlier run.
		init.reset();
		
		// Add all existing ready devices with this group to this group
		// (calls addMinInits(1) once for each and deviceReady()).
		// (only for real groups, not the default group)
		if (!isDefault()) {
			// Every loop over deviceStubs in this class holds this lock. deviceReady is therefore
			// called while the lock is held.
			synchronized (deviceListSys.deviceStubsIteratorSync()) {
				for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
					Device<?,?> device = stub.getDevice();
					if (containsDevice(device,true)) {
						// The minimum is raised before deviceReady adds its init, so each device
						// contributes one of each.
						init.addMinInits(1);
						deviceReady(null, device);
					}
				}
			}
		}
		// This init matches the minimum of 1 set in the constructor. Each ready device raised the
		// minimum by one above and added one init through deviceReady, so the two counts stay
		// paired.
		init.addInit();
	}
	
	/** Called a) after devices were loaded upon server startup
	 * or b) dynamically when a device with this group was successfully created.
	 * <p>
	 * May be called multiple times. */
	public void deviceReady(Object connId, Device<?,?> device) {
		logger.info("Group addInit: " +this +" (" +init +")");
		
		hasReadyDevice = true;
		
		// send ready devices within this group to the group's experiment subsystem,
		// don't wait for ALL devices to be ready
		if (experimentSys != null && experimentSys.isStarted())
			experimentSys.deviceAdded(connId, device);
		
		init.addInit();
	}
	
	public void deviceGone(Object connId, Device<?,?> device) {
		// notify the accessories of the device that the device is gone
		Collection<ServerAccessoryBase<?,?>> devAccessories = device.accessories();
		// The device's own accessories are told first, before control links and the experiment are
		// updated.
		for (IServerAccessory acc : devAccessories) {
			acc.deviceDisconnected();
		}

		// removal of controlling devices for this group
		Collection<ServerAccessoryBase<?, ?>> accessories = accessories();
		for (ServerAccessoryBase<?, ?> acc : accessories) {
			Collection<String> controllers = acc.getControllers(); // controllers of this accessory
			if (controllers != null) {
				for (String ctrlKey : controllers) {
					// Control is released only for controller keys that name an accessory on the
					// departing device. Controllers on other devices stay in place.
					IServerAccessory ctrlAcc = device.getAccessory(ctrlKey);
					if (ctrlAcc != null)
						acc.setControlledBy(ctrlKey, false, true);
				}
			}
		}
		
		if (experimentSys != null && experimentSys.isStarted()) {
			experimentSys.deviceRemoved(connId, device);
		}
	}

	@Override
	public void shutdown() throws ModuleException {
		if (experimentSys != null)
			experimentSys.shutdown();
	}
	
	/** Wait for the current experiment in this group to terminate. */
	public void joinExpLoop() throws InterruptedException {
		if (experimentSys != null)
			experimentSys.waitTerminated();
	}
	
	/** Whether this Group represents the default group. */
	public boolean isDefault() {
		// The default group is recognised only by its "<unassigned>" key, the same key remove()
		// gives to stubs.
		return "<unassigned>".equals(getKey());
	}
	
	// remove and add
	// --------------
	
	public void add(Object connId, DeviceStub<?,?> stub) {
		stub.setGroupKey(getKey());
		Device<?,?> dev = stub.getDevice();
		// Every added stub raises the minimum, ready or not. An unready device adds its matching
		// init later through deviceReady.
		addMinInits(1);
		if (dev != null && dev.isReady()) // already ready
			deviceReady(connId, dev); // else after device ready
	}
	
	public void remove(Object connId, DeviceStub<?,?> stub) {
		stub.setGroupKey("<unassigned>");
		Device<?,?> dev = stub.getDevice();
		// This mirrors add: the minimum drops whether or not the device was ready, but accessories
		// and the experiment are told only for a ready device.
		addMinInits(-1);
		if (dev != null && dev.isReady()) // only if it was ready
			deviceGone(connId, dev);
	}
	
	// Getters/setters
	// ---------------
	
	/** Get the name of this group. */
	@Override
	public String getName() {
		return info.name;
	}
	
	/** Set the name of this group. */
	@Override
	public void setName(String name) {
		info.name = name;
		sendPacketToAll("name", name);
		ConfigSession cfg = ConfigSession.getInstance();
		cfg.setGroupProperty(this, "name", name);
	}
	
	@Override
	public String getType() {
		return info.type;
	}
	
	public GroupInfo getInfo() {
		return info;
	}

	@Override
	public IServer getServer() {
		return Server.getInstance();
	}
	
	@Override
	public Collection<Device<?,?>> devices() {
		Collection<Device<?,?>> list = new ArrayList<>();
		for (Device<?,?> dev : deviceListSys.devices())
			if (dev.getGroup() == this)
				list.add(dev);
		return list;
	}
	
	@Override
	public boolean isAlive() {
		for (Device<?,?> dev : deviceListSys.devices()) {
			if (dev.getGroup() == this && !dev.isAlive())
				return false;
		}
		// A group with no devices counts as alive.
		return true;
	}
	
	public DeviceStub<?,?> getDeviceStub(String key) {
		return deviceListSys.getDeviceStub(key);
	}

	boolean containsStub(DeviceStub<?, ?> stub) {
		return stub.getGroupKey().equals(getKey());
	}
	
	/** Whether the given device belongs to this group. If fullReady is true,
	 * the device is not only defined, but has been fully connected. */
	boolean containsDevice(Device<?,?> device, boolean fullReady) {
		// Membership is decided by comparing group keys, whereas devices() and isAlive() compare
		// the group object itself.
		if (device == null || !device.isReady(fullReady))
			return false;
		else {
			Group group = device.getGroup();
			return group == null ? false : group.getKey().equals(getKey());
		}
	}
	
	// SubSystems and Accessories
	// --------------------------
	
	@Override
	public List<DeviceSubSystem> subSystems() {
		return subSystems(false);
	}
	
	@Override
	public List<DeviceSubSystem> subSystems(boolean sort) {
		List<DeviceSubSystem> systems = new ArrayList<>();
		if (deviceListSys == null) return systems;
		// The lock is released before sorting, so only the copy is sorted. Sorting is by subsystem
		// key.
		synchronized (deviceListSys.deviceStubsIteratorSync()) {
			for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
				Device<?,?> device = stub.getDevice();
				if (containsDevice(device, false))
					systems.addAll(device.subSystems());
			}
		}
		if (sort)
			Collections.sort(systems, new Comparator<DeviceSubSystem>() {
				@Override
				public int compare(DeviceSubSystem o1, DeviceSubSystem o2) {
					return o1.getKey().compareTo(o2.getKey());
				}
			});
		return systems;
	}

	@Override
	public DeviceSubSystem getSubSystem(String name) {
		if (deviceListSys == null) return null;
		synchronized (deviceListSys.deviceStubsIteratorSync()) {
			for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
				Device<?,?> device = stub.getDevice();
				if (containsDevice(device, false)) {
					DeviceSubSystem isys = device.getSubSystem(name);
					if (isys != null)
						return isys;
				}
			}
		}
		return null;
	}
	
	@Override
	public <S extends IDeviceSubSystem> List<S> getSubSystems(
			Class<S> clazz) {
		List<S> list = new ArrayList<>();
		if (deviceListSys == null) return list;
		synchronized (deviceListSys.deviceStubsIteratorSync()) {
			for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
				Device<?,?> device = stub.getDevice();
				if (containsDevice(device, false)) {
					List<S> isysL = device.getSubSystems(clazz);
					if (isysL != null)
						list.addAll(isysL);
				}
			}
		}
		return list;
	}
	
	@Override
	public ServerAccessoryBase<?, ?> getAccessory(String key) {
		// This returns the first match, in stub order and then subsystem order. A null key returns
		// null without scanning.
		if (deviceListSys == null || key == null) return null;
		synchronized (deviceListSys.deviceStubsIteratorSync()) {
			for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
				Device<?,?> device = stub.getDevice();
				if (containsDevice(device, false)) {
					for (DeviceSubSystem sys : device.subSystems()) {
						ServerAccessoryBase<?, ?> acc = sys.getAccessory(key);
						if (acc != null)
							return acc;
					}
				}
			}
			return null;
		}
	}
	
	@Override
	public Collection<ServerAccessoryBase<?,?>> accessories() {
		return accessories(false);
	}
	
	@Override
	public Collection<ServerAccessoryBase<?,?>> accessories(boolean sort) { 
		return accessories(null, sort);
	}

	@Override
	public Collection<ServerAccessoryBase<?,?>> accessories(Pattern pattern, boolean sort) {
		List<ServerAccessoryBase<?,?>> list = new ArrayList<>();
		if (deviceListSys == null) return list;
		synchronized (deviceListSys.deviceStubsIteratorSync()) {
			for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
				Device<?,?> device = stub.getDevice();
				if (containsDevice(device, false))
					list.addAll(device.accessories(pattern));
			}
		}
		if (sort)
			Collections.sort(list);
		return list;
	}
	
	// Experiment and Script
	// ---------------------

	@Override
	public LiveExperimentSubSystem getExperiment() {
		return experimentSys;
	}
	
	public LiveExperimentSubSystem getExperimentSys() {
		return experimentSys;
	}

	/**
	 * Creates a group-specific instance of an {@link AbstractPhase} phase type,
	 * asking the sub-systems of this group's devices in turn.
	 *
	 * @param phaseKey the key of the phase type to create.
	 * @return an {@link AbstractPhase} object of the phase type phaseKey,
	 *         or null if no sub-system provides it
	 */
	protected AbstractPhase<?> createPhaseTypeInstance(String phaseKey) {
		if (deviceListSys == null) return null;
		synchronized (deviceListSys.deviceStubsIteratorSync()) {
			for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
				Device<?,?> dev = stub.getDevice();
				// Here the stub's group key is checked instead of containsDevice, so a device that
				// exists but is not yet ready is still asked.
				if (stub.getGroupKey().equals(getKey()) && dev != null) {
					for (IDeviceSubSystem isys : dev.subSystems()) {
						DeviceSubSystem sys = (DeviceSubSystem)isys;
						AbstractPhase<?> phType = sys.createPhaseTypeInstance(phaseKey);
						if (phType != null)
							return phType;
					}
				}
			}
			return null;
		}
	}

	/** Suspend all suspendable accessories. */
	public void suspendAllSuspendables(IExtendedAccessory extAcc, boolean force) {
		LiveExperimentSubSystem expSys = getExperimentSys();
		if (expSys != null && expSys.isStarted())
			expSys.suspSupport.suspendAll(extAcc, this, force);
	}

	/** Resume all suspendable accessories. */
	public void resumeAllSuspendables(IExtendedAccessory extAcc,
			boolean before, boolean force) {
		LiveExperimentSubSystem expSys = getExperimentSys();
		if (expSys != null && expSys.isStarted())
			expSys.suspSupport.resumeAll(extAcc, this, before, force);
	}

	public void notifyAccessoryListeners(IAccessory acc, int expTimeTenths, double numVal) {
		if (accListeners != null) {
			// convert tenths of seconds to seconds; from .8 s on the next second is used
			int expTimeSec = (expTimeTenths + 2) / 10;
			accListeners.notifyChanged(acc, expTimeSec, numVal);
		}
	}

	@Override
	public void addAccessoryListener(AccessoryListener listener) {
		// The registry is created lazily. Notifications before the first listener is added are
		// dropped.
		if (accListeners == null)
			accListeners = new AccessoryListenerRegistry();
		accListeners.addListener(listener);
	}

	@Override
	public void removeAccessoryListener(AccessoryListener listener) {
		if (accListeners != null)
			accListeners.removeListener(listener);
	}

	@Override
	public void removeAllAccessoryListeners() {
		if (accListeners != null)
			accListeners.removeAllListeners();
	}
	
	@Override
	public IDevice getDeviceByName(String name) {
		return deviceListSys.getDeviceStubByName(name).getDevice();
	}
	
	@Override
	public IDevice getDeviceById(int id) {
		return deviceListSys.getDeviceStubById(id).getDevice();
	}

	// Status
	// ------
	
	@Override
	public String getKey() {
		return info.key;
	}
	
	@Override
	public ModuleState state() {
		// A group reports no module state of its own.
		return ModuleState.UNKNOWN;
	}
	
	@Override
	public boolean isRecording() {
		// The default group never records, even if it has an experiment subsystem.
		return !isDefault() && experimentSys != null && experimentSys.isRecording();
	}

	// Session and Database
	// --------------------

	/** Save the experiment id, name and type to the session file. */
	public void saveExperimentToSession() {
		if (isDefault()) return;
		
		ConfigSession cfg = ConfigSession.getInstance();
		if (experimentSys != null) {
			int id;
			// -1 is stored when nothing is recording, so a reload does not pick up a stale
			// experiment id.
			if (experimentSys.isRecording())
				id = experimentSys.getId();
			else
				id = -1;
			// Each property is written with false and the file is saved once at the end.
			cfg.setGroupProperty(this, "expId", id, false);
		}
		cfg.setGroupProperty(this, "name", getName(), false);
		cfg.setGroupProperty(this, "type", getType(), false);
		
		cfg.saveSession();
	}
	
	/** Save which devices belong to this group into the session file. */
	public void saveDevicesToSession(boolean saveImmediately) {
		if (isDefault()) return;
		
		if (deviceListSys == null) return;
		// The result is the member stub keys joined by commas, e.g. "a,b". An empty group stores
		// an empty string.
		StringBuilder bld = new StringBuilder();
		boolean first = true;
		synchronized (deviceListSys.deviceStubsIteratorSync()) {
			for (DeviceStub<?,?> stub : deviceListSys.deviceStubs()) {
				if (containsStub(stub)) {
					if (!first)
						bld.append(",");
					else
						first = false;
					bld.append(stub.getKey());
				}
			}
		}
		ConfigSession cfg = ConfigSession.getInstance();
		cfg.setGroupProperty(this, "devices", bld.toString(), false);
		
		if (saveImmediately) {
			cfg.saveSession();
		}
	}

	/** Remove all group-related entries from the session file. */
	public void removeFromSession() {
		ConfigSession cfg = ConfigSession.getInstance();
		// These are the same four properties written by saveExperimentToSession and
		// saveDevicesToSession.
		cfg.removeProperty(ConfigSession.getGroupKey(this, "expId"),false);
		cfg.removeProperty(ConfigSession.getGroupKey(this, "name"),false);
		cfg.removeProperty(ConfigSession.getGroupKey(this, "type"),false);
		cfg.removeProperty(ConfigSession.getGroupKey(this, "devices"),false);
		cfg.saveSession();
	}

	// Miscellaneous/Utility
	// ---------------------

	/** Add to the minimum required logical inits of this group's {@link Initiator}. */
	public void addMinInits(int i) {
		init.addMinInits(i);
	}
	
	@Override
	public String toString() {
		// This gives, e.g., "Tanks [g1]", with the name first and the key in brackets.
		return getName() +" [" +getKey() +"]";
	}
}
