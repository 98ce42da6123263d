/*
 * Connects a server subsystem to one device. It keeps the device, an accessory manager, an
 * initiator that counts initialization answers, and a map from command id to answer handler.
 * Device answers arrive in handleAnswer and are dispatched by command id; answers to init commands
 * feed the initiator, whose afterInit marks the subsystem STARTED and registers it with the
 * device. Accessory additions and removals pass through the manager, whose callbacks forward them
 * to a started experiment. Accessory queries return nothing until the initiator is soft-ready, and
 * calibration packets from clients and calibration answers from hardware are turned into accessory
 * calibration updates and replies.
 */
package psi.bioreactor.server.live;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.calibration.AccessoryCalibration;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParSequence;
import psi.bioreactor.core.device.SubSystemAccessoryManager;
import psi.bioreactor.core.module.Initiator;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.scripting.PropertyMap;
import psi.bioreactor.core.scripting.accessories.EAccessoryType;
import psi.bioreactor.core.scripting.calibration.Calibrator;
import psi.bioreactor.core.scripting.device.IDeviceSubSystem;
import psi.bioreactor.core.scripting.protocol.AbstractPhase;
import psi.bioreactor.core.watchdog.WatchDogEventType;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.accessories.ErrorStateChecker;
import psi.bioreactor.server.accessories.ServerAccessoryBase;
import psi.bioreactor.server.calibration.ServerAccessoryCalibration;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.scripting.accessories.IServerAccessory;

public abstract class DeviceSubSystem
		extends SubSystem
		implements IDeviceSubSystem {
	private static final Logger logger = Logger.getLogger( DeviceSubSystem.class.getName() );

	/**
	 * When true, the key and the accessory name suffix both carry the device id, so the same
	 * subsystem key on several devices stays distinct; for example, key "pump" on device 3 gives
	 * "pump-3" and suffix " #3".
	 */
	protected boolean                                            isDeviceSpecific;
	private Device<?, ?>                                         device;
	protected Initiator                                          init;
	private SubSystemAccessoryManager<ServerAccessoryBase<?, ?>> accManager;
	/**
	 * Created lazily by the first addAnswerHandler call and keyed by command id; handleAnswer
	 * reads it.
	 */
	private Map<Object, AnswerHandler<?>>                        answerHandlers;

	/**
	 * Typed callback for answers; the unchecked cast means a handler registered for another
	 * message subtype fails with a ClassCastException when its concrete handle is entered, which
	 * handleAnswer logs and rethrows.
	 */
	public abstract static class AnswerHandler<U extends DeviceIncomingMessage> {

		public abstract void handle( U answer );

		@SuppressWarnings("unchecked")
		public void handleMessage( DeviceIncomingMessage answer ) {
			handle( (U) answer );
		}
	}

	public DeviceSubSystem( String key, Device<?, ?> device ) {
		super( key, device );
		// init runs during construction, so it executes before any subclass field initializers.
		init( device );
	}

	/**
	 * Returns the experiment subsystem only when a group exists and its experiment has started;
	 * otherwise null, so the callers skip notification.
	 */
	private LiveExperimentSubSystem getStartedExpSys() {
		Group group = getGroup();
		if ( group != null ) {
			LiveExperimentSubSystem expSys = group.getExperimentSys();
			if ( expSys != null && expSys.isStarted() ) {
				return expSys;
			}
		}
		return null;
	}

	protected void init( Device<?, ?> deviceP ) {
		device = deviceP;
		// Manager callbacks route back into this subsystem: registration is delegated to the
		// abstract registerAccessories, and add and remove are forwarded to a running experiment.
		accManager = new SubSystemAccessoryManager<ServerAccessoryBase<?, ?>>() {

			@Override
			protected void registerAccessories() {
				DeviceSubSystem.this.registerAccessories();
			}

			@Override
			protected void afterAdd( Object connId, ServerAccessoryBase<?, ?> acc, boolean isNew ) {
				// Every added accessory is flagged for reset, and all types except OTHER get an
				// error-state checker.
				acc.needReset( true );
				if ( acc.getType() != EAccessoryType.OTHER ) {
					acc.setErrorStateChecker( new ErrorStateChecker() );
				}
				LiveExperimentSubSystem expSys = getStartedExpSys();
				if ( expSys != null ) {
					// The experiment is told about an addition only once the device reports ready;
					// a removal below is forwarded without this check.
					if ( device.isReady( true ) ) {
						boolean suppresHistory = getSuppresHistory();
						expSys.accessoryAdded( connId, acc, isNew, suppresHistory );
					}
				}
			}

			@Override
			protected void afterRemove( Object connId, ServerAccessoryBase<?, ?> acc ) {
				LiveExperimentSubSystem expSys = getStartedExpSys();
				if ( expSys != null ) {
					boolean suppresHistory = getSuppresHistory();
					expSys.accessoryRemoved( connId, acc, suppresHistory );
				}
			}
		};
		// The initiator is created last, after the device and the manager are set.
		createInitiator();
	}

	@Override
	public boolean isConnected() {
		return true;
	}

	public void deviceInitialized() {}

	@Override
	public Device<?, ?> getDevice() {
		return device;
	}

	@Override
	public String getKey() {
		if ( isDeviceSpecific ) {
			return super.getKey() + "-" + device.getId();
		}
		return super.getKey();
	}

	@Override
	public String getAccessoryNameSuffix() {
		if ( isDeviceSpecific ) {
			return " #" + device.getId();
		}
		return "";
	}

	@Override
	public String getName() {
		return getKey();
	}

	/**
	 * Runs once per construction; afterInit fires when the initiator has collected enough init
	 * answers, sets the state to STARTED and registers the subsystem with its device.
	 */
	private void createInitiator() {
		/*
		* Creates object that manages subsystem initialization process.
		*/
		init = new Initiator() {

			@Override
			protected void afterInit() {
				logger.info( "Subsystem initialized: " + getDevice() + ":" + DeviceSubSystem.this.getKey() + " (" + init + ")" );
				state = ModuleState.STARTED;
				getDevice().addInit( DeviceSubSystem.this );
			}
		};
	}

	public abstract void initAnswerHandlers();

	protected void addAnswerHandler( Object id, AnswerHandler<?> handler ) {
		addAnswerHandler( id, false, handler );
	}

	/**
	 * A null id is ignored. A duplicate id throws unless force is true, in which case the new
	 * handler replaces the old one.
	 */
	protected void addAnswerHandler( Object id, boolean force, AnswerHandler<?> handler ) {
		if ( id == null ) {
			return;
		}
		if ( answerHandlers == null ) {
			answerHandlers = new HashMap<>();
		}
		if ( answerHandlers.containsKey( id ) && !force ) {
			throw new IllegalArgumentException( "Answer handler already defined: " + id + " on device " + getKey() );
		}
		answerHandlers.put( id, handler );
	}

	/**
	 * Looks up the handler by command id and runs it only for a real answer; an exception from the
	 * handler is logged and rethrown, so handleInitialization is then not reached. A lost response
	 * to an init command resends it with the same id and parameters, while a lost response to any
	 * other command is dropped.
	 */
	public void handleAnswer( Object cmdId, DeviceOutgoingMessage cmd, DeviceIncomingMessage answer ) {
		AnswerHandler<?> handler = answerHandlers.get( cmdId );
		if ( !answer.isLostResponse() ) {
			try {
				handler.handleMessage( answer );
			} catch ( Exception e ) {
				logger.log( Level.SEVERE, "Error handling cmd answer #" + cmdId + " on " + path(), e );
				throw e;
			}
		} else {
			if ( isInitialization( cmd ) ) {
				int count = cmd.paramCount();
				Object[] args = new Object[count];
				for ( int i = 0; i < count; i++ ) {
					args[i] = cmd.getParam( i );
				}
				// The resend goes through sendInitCommand, which raises the initiator's minimum by
				// one while it is not yet ready, so the resent answer is also waited for.
				sendInitCommand( cmd.getId(), args );
				logger.log( Level.SEVERE, "Lost response to init cmd #" + cmdId + " on " + path() );
			}
		}
		// Runs for both real and lost answers, so a lost init answer still records one init step
		// here.
		handleInitialization( cmd );
	}

	private final boolean isInitialization( DeviceOutgoingMessage cmd ) {
		// An answer counts as an init answer only when the sent command has a context whose
		// "_init_" flag is true; a null command or one without a context does not count.
		return cmd != null && cmd.hasContext() && cmd.context().getBool( "_init_", false );
	}

	private final void handleInitialization( DeviceOutgoingMessage cmd ) {
		boolean initCmd = isInitialization( cmd );
		// Once the initiator is ready, further init answers are no longer counted.
		if ( initCmd && !init.isReady() ) {
			init.addInit();
		}
	}

	public boolean containsHandler( Object id ) {
		if ( answerHandlers != null ) {
			return answerHandlers.containsKey( id );
		}
		return false;
	}

	public final void sendCommand( Object id, Object... args ) {
		device.sendCommand( id, args );
	}

	public final DeviceIncomingMessage sendCommandSync( Object id, Object... args )
			throws MessageException,
			InterruptedException {
		return device.sendCommandSync( id, args );
	}

	public final void sendClientCommand( Object cliConnId, Object id, Object... args ) {
		device.sendClientCommand( cliConnId, id, args );
	}

	/**
	 * A null id sends nothing. Before the initiator is ready, each init command raises the
	 * required init count by one, matching the addInit that handleInitialization records for its
	 * answer; the command goes without a client connection and without saving the result.
	 */
	public final void sendInitCommand( Object id, Object... args ) {
		if ( id != null ) {
			if ( !init.isReady() ) {
				init.addMinInits( 1 );
			}
			device.sendExtCommand( null, id, false, Device.INIT_CONTEXT, args );
		}
	}

	public final void sendExtCommand( Object cliConnId, Object id, boolean saveResult, PropertyMap context,
			Object... args ) {
		device.sendExtCommand( cliConnId, id, saveResult, context, args );
	}

	abstract protected void registerAccessories();

	public void detectAccessories( long nowMs ) {}

	protected boolean hasAccessory( String key ) {
		return accManager.hasAccessory( key );
	}

	protected boolean addAccessory( ServerAccessoryBase<?, ?> accessory, boolean withError ) {
		return addAccessory( null, accessory, withError );
	}

	/**
	 * Overloads default the connection id to null and withError to true.
	 */
	protected boolean addAccessory( ServerAccessoryBase<?, ?> accessory ) {
		return addAccessory( null, accessory, true );
	}

	protected boolean addAccessory( Object connId, ServerAccessoryBase<?, ?> accessory ) {
		return addAccessory( connId, accessory, true );
	}

	protected boolean addAccessory( Object connId, ServerAccessoryBase<?, ?> accessory, boolean withError ) {
		// The reset flag is set before the manager takes the accessory; afterAdd sets it again
		// after the add.
		accessory.needReset( true );
		return accManager.addAccessory( connId, accessory, withError );
	}

	protected void addAllAccessories( Collection<? extends ServerAccessoryBase<?, ?>> accessories ) {
		addAllAccessories( null, accessories );
	}

	protected void addAllAccessories( Object connId, Collection<? extends ServerAccessoryBase<?, ?>> accessories ) {
		accManager.addAllAccessories( connId, accessories );
	}

	protected void removeAccessory( ServerAccessoryBase<?, ?> accessory ) {
		removeAccessory( null, accessory );
	}

	protected void removeAccessory( Object connId, ServerAccessoryBase<?, ?> accessory ) {
		// The accessory gets the error "Removed" and a change event carrying its previous value
		// before the manager drops it, so listeners still see the final transition.
		double oldVal = accessory.getValue();
		accessory.setError( "Removed" );
		accessory.handleAccessoryChange( true, oldVal );
		accManager.removeAccessory( connId, accessory );
	}

	protected void setSuppresHistory( boolean suppres ) {
		accManager.setSuppresHistory( suppres );
	}

	@Override
	public Collection<ServerAccessoryBase<?, ?>> accessories() {
		return accessories( null );
	}

	@Override
	public Collection<ServerAccessoryBase<?, ?>> accessories( Pattern pattern ) {
		// Before the initiator is soft-ready this logs a warning and returns a new empty list;
		// callers such as the backup methods then do nothing.
		if ( !init.isSoftReady() ) {
			logger.warning( "Querying accessories on non-ready subsystem " + getKey() );
			return new ArrayList<>( 0 );
		}
		return accManager.accessories( pattern );
	}

	@Override
	public ServerAccessoryBase<?, ?> getAccessory( String key ) {
		// Returns null before soft-ready, so the calibration handlers then reply as if the
		// accessory did not exist.
		if ( !init.isSoftReady() ) {
			logger.warning( "Querying accessory on non-ready subsystem " + getKey() );
			return null;
		}
		return accManager.getAccessory( key );
	}

	public Group getGroup() {
		Device<?, ?> dev = getDevice();
		return dev == null ? null : dev.getGroup();
	}

	protected AbstractPhase<?> createPhaseTypeInstance( String phaseKey ) {
		// The default returns null for every phase key.
		return null;
	}

	@Override
	public void deviceConnected() {
		// Accessories are notified only after full readiness, not merely soft readiness.
		if ( init.isReady() ) {
			for ( ServerAccessoryBase<?, ?> acc : accessories() ) {
				acc.deviceConnected();
			}
		}
	}

	@Override
	public void deviceDisconnected() {
		if ( init.isReady() ) {
			for ( ServerAccessoryBase<?, ?> acc : accessories() ) {
				acc.deviceDisconnected();
			}
		}
	}

	public void initializeState() {}

	protected final void userProtoOverride( IServerAccessory acc ) {
		Device<?, ?> dev = getDevice();
		if ( acc != null && dev != null ) {
			// Marks the accessory as controlled by "_device_override" according to the device's
			// current override flag; nothing happens if either the accessory or the device is
			// null.
			acc.setControlledBy( "_device_override", dev.isProtoOverride(), true );
		}
	}

	public void checkProtocol( int upTimeSec ) {}

	public void doAction( int upTimeSec ) {}

	/**
	 * Calls doAction only while the device is alive, in userland and this subsystem's initiator is
	 * ready.
	 */
	public final void doActionWrapper( int upTimeSec ) {
		if ( device.isAlive() && device.isUserland() && init.isReady() ) {
			doAction( upTimeSec );
		}
	}

	public void setProtoOverride( boolean protoOverride ) {}

	protected void handleCalibSet( Object connId, ParBase o ) {
		// The packet is deserialized into a calibration whose accessory key selects the target; an
		// unknown key gets a "#calib-set" error reply.
		ServerAccessoryCalibration calib = new ServerAccessoryCalibration();
		calib.deserialize( o );
		String accKey = calib.getAccessoryKey();
		ServerAccessoryBase<?, ?> acc = getAccessory( accKey );
		if ( acc != null ) {
			acc.applyCalibration( connId, calib );
		} else {
			sendPacket( connId, "#calib-set", accKey, calib.getType(), "No such component" );
		}
	}

	protected void handleCalibGet( Object connId, ParBase o ) {
		// Items are read by position: 0 is the accessory key, 1 the calibration type and 2 the GUI
		// flag, all echoed in the reply.
		String accKey = o.getItem( 0 ).getString();
		String calibType = o.getItem( 1 ).getString();
		boolean showGUI = o.getItem( 2 ).getBool();
		// As with set and action, an unknown accessory gets an error reply. Replies whose
		// name starts with '#' carry error text.
		ServerAccessoryBase<?, ?> acc = getAccessory( accKey );
		if ( acc != null ) {
			AccessoryCalibration<?> calib = acc.readCalibration( calibType );
			if ( calib != null ) {
				sendPacket( connId, "calib-get", accKey, calibType, showGUI, calib );
			} else {
				sendPacket( connId, "#calib-get", accKey, calibType, showGUI, "Not calibrated" );
			}
		} else {
			sendPacket( connId, "#calib-get", accKey, calibType, showGUI, "No such component" );
		}
	}

	protected void handleCalibAction( Object connId, ParBase o ) {
		String accKey = o.getItem( 0 ).getString();
		ServerAccessoryBase<?, ?> acc = getAccessory( accKey );
		if ( acc != null ) {
			// Item 1 is passed to the accessory unchanged as the action payload.
			acc.sendCalibAction( connId, o.getItem( 1 ) );
		} else {
			sendPacket( connId, "#calib-action", accKey, "Not found" );
		}
	}

	public void setInCalibration( ServerAccessoryBase<?, ?> acc, boolean in ) {}

	/**
	 * Applies the hardware answer to a calibration set command to the accessory
	 * and reports the result to the requesting client.
	 * 
	 * @param acc
	 * @param calibType
	 * @param cmd
	 * @param answer
	 * @param parIdx
	 */
	protected final void handleHwSetCalibration( ServerAccessoryBase<?, ?> acc, String calibType,
			DeviceOutgoingMessage cmd,
			DeviceIncomingMessage answer, int parIdx ) {
		// The reply goes to the client that sent the command; when the command has no client
		// connection, only the experiment event is recorded.
		Object cliConnId = cmd.getClientConnId();
		Calibrator curCalib = acc.getCurrentCalib( calibType );
		Calibrator newCalib = curCalib;
		String accKey = acc.getKey();
		if ( !answer.isError() ) {
			// The constants come from the parameters of the sent command starting at parIdx, not
			// from the answer.
			double[] result = ServerAccessoryBase.buildCalibrationConsts( cmd, parIdx );
			acc.setCurrentCalib( calibType, result, false );
			newCalib = acc.getCurrentCalib( calibType );
			addExperimentEvent( cliConnId, WatchDogEventType.INFO,
					"Accessory " + acc.plainName() + "(" + calibType + ") calibrated" );
			if ( cliConnId != null ) {
				if ( result != null ) {
					sendPacket( cliConnId, "calib-set", accKey, calibType, new ParSequence( result ) );
				} else {
					sendPacket( cliConnId, "calib-set", accKey, calibType, null );
				}
			}
		} else {
			// On a hardware error the calibration is cleared and flagged as erroneous before the
			// error text is sent back.
			acc.setCurrentCalib( calibType, null, true );
			newCalib = acc.getCurrentCalib( calibType );
			addExperimentEvent( cliConnId, WatchDogEventType.WARNING,
					"Accessory " + acc.plainName() + "(" + calibType + ") calibration error: " + answer.getError() );
			if ( cliConnId != null ) {
				sendPacket( cliConnId, "#calib-set", accKey, calibType, answer.getError() );
			}
		}
		// Change handling and reset run only when the stored calibration differs from the earlier
		// one, so resending identical constants causes no reset.
		boolean equals = Calibrator.equals( curCalib, newCalib );
		if ( !equals ) {
			acc.handleHwCalibrationChanged( calibType );
			acc.needReset( true );
		}
	}

	/**
	 * Reads the calibration constants from the hardware answer and stores them
	 * as the accessory's current calibration.
	 * 
	 * @param acc
	 * @param calibType
	 * @param answer
	 * @param idx
	 */
	protected final double[] handleHwGetCalibration( ServerAccessoryBase<?, ?> acc, String calibType,
			DeviceIncomingMessage answer,
			int idx ) {
		double[] result = null;
		// The constants are read from the answer starting at idx.
		boolean err = answer.isError();
		Calibrator curCalib = acc.getCurrentCalib( calibType );
		Calibrator newCalib = curCalib;
		if ( !err ) {
			result = ServerAccessoryBase.buildCalibrationConsts( answer, idx );
		} else {
			// On error an empty array is stored with the error flag and returned, so callers get
			// an empty result rather than null.
			result = new double[0];
		}
		acc.setCurrentCalib( calibType, result, err );
		newCalib = acc.getCurrentCalib( calibType );
		boolean equals = Calibrator.equals( curCalib, newCalib );
		if ( !equals ) {
			acc.handleHwCalibrationChanged( calibType );
			acc.needReset( true );
		}
		return result;
	}

	public void createHwBackup() {
		// Each accessory runs in its own try block, so one failure is logged and the rest still
		// get backed up; restoreHwBackup below follows the same pattern.
		for ( ServerAccessoryBase<?, ?> acc : accessories() ) {
			try {
				acc.createHwBackup();
			} catch ( Exception e ) {
				logger.severe( "createHwBackup " + getKey() + ": " + e );
			}
		}
	}

	public void restoreHwBackup( String target ) {
		for ( ServerAccessoryBase<?, ?> acc : accessories() ) {
			try {
				acc.restoreHwBackup( target );
			} catch ( Exception e ) {
				logger.severe( "restoreHwBackup " + getKey() + ": " + e );
			}
		}
	}

	public final void addExperimentEvent( Object connId, psi.bioreactor.core.watchdog.WatchDogEventType type, String msg ) {
		// Events are dropped when the experiment subsystem is missing or not started.
		LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
		if ( expSys != null && expSys.isStarted() ) {
			expSys.addEvent( connId, type, msg );
		}
	}

	public final void addExperimentEvent( psi.bioreactor.core.watchdog.WatchDogEventType type, String msg ) {
		addExperimentEvent( null, type, msg );
	}

	public final void addExperimentEvent( String msg ) {
		addExperimentEvent( null, WatchDogEventType.INFO, msg );
	}

	protected final void notifyAccessoryAdded( ServerAccessoryBase<?, ?> acc ) {
		notifyAccessoryAddRemove( acc, true );
	}

	protected final void notifyAccessoryRemoved( ServerAccessoryBase<?, ?> acc ) {
		notifyAccessoryAddRemove( acc, false );
	}

	/**
	 * Additions are logged as INFO and removals as WARNING. Protocol history is added only in a
	 * started experiment, while "group-updated" goes to every client whenever an experiment
	 * subsystem exists.
	 */
	private void notifyAccessoryAddRemove( ServerAccessoryBase<?, ?> acc, boolean added ) {
		WatchDogEventType type;
		String str;
		if ( added ) {
			type = WatchDogEventType.INFO;
			str = " added";
		} else {
			type = WatchDogEventType.WARNING;
			str = " removed";
		}
		addExperimentEvent( type, acc.getName() + str );
		LiveExperimentSubSystem expSys = getGroup().getExperimentSys();
		if ( expSys != null ) {
			if ( expSys.isStarted() ) {
				expSys.addProtocolHistory();
			}
			expSys.sendPacketToAll( "group-updated" );
		}
	}
}
