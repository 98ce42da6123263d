/*
 * Keeps the server's list of hardware connections, the devices behind them and the groups those
 * devices belong to. Each connection id becomes a stub by chaining a transport, a dispatcher and a
 * stub, each made by the first plugin that returns one; TCP addresses and plain strings get
 * built-in TCP and serial clients instead. Stubs come from server configuration, plugin-configured
 * devices, user-added TCP addresses and serial ports reported by the detector. attachDevice pairs
 * a stub with a plugin-made device or an empty fallback and places the stub in a group. Client
 * packets list, add, remove and regroup entries, and hardware status events connect or disconnect
 * stubs; startup must run before lookups that read the preconfigured group map.
 */
package psi.bioreactor.server.live;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

import psi.bioreactor.core.authentication.PersonBase;
import psi.bioreactor.core.authentication.Role;
import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.communication.dispatch.DispatcherBase;
import psi.bioreactor.core.communication.dispatch.StatusEvent;
import psi.bioreactor.core.communication.dispatch.StatusListener;
import psi.bioreactor.core.communication.message.DeviceIncomingMessage;
import psi.bioreactor.core.communication.message.DeviceOutgoingMessage;
import psi.bioreactor.core.communication.message.MessageException;
import psi.bioreactor.core.communication.packet.ParBase;
import psi.bioreactor.core.communication.packet.ParMap;
import psi.bioreactor.core.communication.transport.Transport;
import psi.bioreactor.core.config.ConfigSession;
import psi.bioreactor.core.device.DeviceInfo;
import psi.bioreactor.core.device.GroupInfo;
import psi.bioreactor.core.license.Feature;
import psi.bioreactor.core.module.ComponentModule;
import psi.bioreactor.core.module.ModuleContainer;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.core.plugin.PluginManager;
import psi.bioreactor.core.utils.Utilities;
import psi.bioreactor.message.packet.HierarchicalPacketListener;
import psi.bioreactor.message.packet.MasterPacketOperationHandler;
import psi.bioreactor.server.Server;
import psi.bioreactor.server.ServerConfig;
import psi.bioreactor.server.SubSystem;
import psi.bioreactor.server.experiment.live.LiveExperimentSubSystem;
import psi.bioreactor.server.plugin.ServerPlugin;
import psi.bioreactor.server.plugin.ServerPluginManager;
import psi.bioreactor.transport.serial.SerialClient;
import psi.bioreactor.transport.serial.SerialPortDetector;
import psi.bioreactor.transport.tcp.TcpClient;

/**
 * Moves through CREATED, START_PENDING, STARTED, STOP_PENDING and STOPPED in devListState; several
 * entry points do nothing unless the state is STARTED.
 */
public class DeviceListSubSystem extends SubSystem implements ComponentModule
{
  private static final Logger          logger      = Logger.getLogger(DeviceListSubSystem.class.getName());

  /**
   * Stubs are looked up by the string form of their connection id, so two ids with the same
   * toString share one slot.
   */
  private final ModuleContainer<DeviceStub<?, ?>> deviceStubs = new ModuleContainer<>(new DeviceStub<?, ?>[]{});
  /**
   * Filled by attachDevice and emptied by detachDevice and shutdown; devices() reads stubs instead
   * of this container.
   */
  private final ModuleContainer<Device<?, ?>>     devices     = new ModuleContainer<>(new Device<?, ?>[]{});
  private final Map<String, Group>     groups;               // guarded by itself
  /**
   * The default group is put into groups during startup, and stubs with no other home fall back to
   * it.
   */
  private Group                        defaultGroup = new Group(this);
  private Map<String, String[]>        configGroupsIds;      // group key -> device keys
  /**
   * Read through state(); disconnectStub(Object) and addUserStub check it for STARTED.
   */
  private ModuleState                  devListState;
  private HwStatusListener             statusListener;

  /**
   * Null when no serial port pattern is configured, and each use checks for that.
   */
  private SerialPortDetector           detector;

  public DeviceListSubSystem(HierarchicalPacketListener parent)
  {
    // Registers under the component name "dev-list" with the clients' dispatcher, which sendPacket
    // and sendPacketToAll use to reach clients.
    super("dev-list", parent, Server.getClientsDispatcher());
    this.groups = new HashMap<String, Group>();

    // stays null without a parent
    if (parent != null)
      this.statusListener = new HwStatusListener();

    ServerConfig cfg = ServerConfig.getConfig();

    // serial port detector
    String portNamePath = cfg.getSerialPortPath();
    Pattern portNamePattern = cfg.getSerialPortPattern();
    if (portNamePattern != null)
    {
      // The detector reports ports under the configured path whose names match the pattern,
      // through PortDetectorStatusListener.
      this.detector = new SerialPortDetector(portNamePath, portNamePattern, Server.getWatchDog());
      this.detector.addListener(new PortDetectorStatusListener());
    }

    // Client packets addressed to this component go to DevicesOperationHandler.
    setMasterHandler(new DevicesOperationHandler());
    devListState = ModuleState.CREATED;
  }

  public void addHwStatusListener(StatusListener listener)
  {

  }

  @Override
  public void startup() throws ModuleException
  {
    devListState = ModuleState.START_PENDING;

    synchronized (this.groups)
    {
      // The default group must be in the map before preconfigured groups are made, so name lookups
      // and the license count in addGroup include it.
      groups.put(defaultGroup.getKey(), defaultGroup);
    }

    addToParent();
    createPreconfiguredGroups();

    // Stubs are only created here; they are started together below.
    addPredefinedStubs();

    // STARTED is set before the stubs start, so status events raised while they start are not
    // dropped by the state check in disconnectStub(Object).
    devListState = ModuleState.STARTED;

    try
    {
      deviceStubs.startup();
    }
    catch (ModuleException e)
    {
      // A failing stub startup is logged and does not abort startup; the detector still starts.
      logger.severe("Error starting device stubs: " + e.getMessage());
    }

    // The detector starts last, so port events only arrive once configured stubs exist.
    if (detector != null)
      this.detector.startup();
  }

  private void closeGroups() throws ModuleException
  {
    Collection<Group> grps;

    synchronized (groups)
    {
      // values() is a live view of the map; the join loop below walks it without holding the lock.
      grps = groups.values();
      for (Group group : grps)
        group.shutdown();
    }
    boolean intr = false;

    // Joins run outside the lock, so other threads calling getGroup are not blocked while
    // experiment loops finish.
    for (Group group : grps)
    {
      try
      {
        group.joinExpLoop();
      }
      catch (InterruptedException e)
      {
        // The interrupt is remembered so every group is still joined; the flag is restored at the
        // end.
        intr = true;
      }
    }

    synchronized (groups)
    {
      groups.clear();
    }

    if (intr)
      Thread.currentThread().interrupt();
  }

  @Override
  public void shutdown() throws ModuleException
  {
    // The detector stops first, so port events cannot create or connect stubs during teardown.
    if (detector != null)
      this.detector.shutdown();

    closeGroups();

    devListState = ModuleState.STOP_PENDING;

    removeFromParent();

    // Stubs are shut down before they are removed from the container.
    deviceStubs.shutdown();
    deviceStubs.removeAll();

    devices.removeAll();

    devListState = ModuleState.STOPPED;
  }

  private void createPreconfiguredGroups()
  {
    ConfigSession config = ConfigSession.getInstance();

    this.configGroupsIds = new HashMap<String, String[]>();
    // Matches keys such as group.[group-lab].name, where the bracketed key must start with group-.
    Pattern patt = Pattern.compile("group\\.\\[group-[^\\]]+\\]\\.name");

    for (String key : config.propertyNames(patt))
    {
      // For group.[group-lab].name this strips the 7-character prefix and 6-character suffix,
      // giving group-lab and the prefix group.[group-lab].
      String groupKey = key.substring("group.[".length(), key.length() - "].name".length());
      String grPrefix = "group.[" + groupKey + "].";
      String name = config.getProperty(key, "[unnamed]");
      String type = config.getProperty(grPrefix + "type", "");
      String deviceKeys = config.getProperty(grPrefix + "devices", "");

      String[] devKeysArray = null;
      // A blank devices property leaves the array null; "a , b" splits into a and b.
      if (!deviceKeys.trim().isEmpty())
        devKeysArray = deviceKeys.split("\\s*,\\s*");

      GroupInfo gi = new GroupInfo(groupKey, name, type);

      logger.info("Loading preconfigured group " + groupKey + ": " + Utilities.shortConnId(deviceKeys));

      // The connection id is null because no client asked; a license refusal then goes to a null
      // connection and the group is skipped.
      addGroup(null, gi, devKeysArray);
    }
  }

  public Group findPreconfiguredGroup(DeviceInfo info)
  {
    // Requires startup, since configGroupsIds is created in createPreconfiguredGroups. The first
    // config entry that lists the device key wins, and the group currently stored under that
    // entry's key is returned.
    for (Map.Entry<String, String[]> entry : configGroupsIds.entrySet())
    {
      for (String devKey : entry.getValue())
      {
        if (info.getKey().equals(devKey))
        {
          Group group;

          synchronized (groups)
          {
            group = groups.get(entry.getKey());
          }
          return group;
        }
      }
    }
    // Devices not listed in any preconfigured group go to the default group.
    return defaultGroup;
  }

  ////////////////////////////////////////////////////////////////////////////////

  @Override
  public String getKey()
  {
    return getComponent();
  }

  @Override
  public ModuleState state()
  {
    return devListState;
  }

  @Override
  public Server getServer()
  {
    return Server.getInstance();
  }

  ///////////////////////////////////////////////////////////////////////////////////////////////////////

  public DeviceStub<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> getStub(Object connId)
  {
    String connIdStr = connId.toString();

    // Strings, socket addresses and other ids are all looked up by toString; only a channel is
    // mapped through its remote address.
    if (connId instanceof String)
      return deviceStubs.get(connIdStr);
    else if (connId instanceof InetSocketAddress)
      return deviceStubs.get(connIdStr);
    else if (connId instanceof SocketChannel)
    {
      SocketChannel ch = (SocketChannel)connId;
      try
      {
        InetSocketAddress inetAddr = (InetSocketAddress)ch.getRemoteAddress();
        // The remote address string must match the toString of the address used when the stub was
        // added.
        return deviceStubs.get(inetAddr.toString());
      }
      catch (IOException e)
      {
        logger.severe("Error resolving stub name: " + e);
        // An I/O failure while reading the remote address is logged and reported as no stub.
        return null;
      }
    }
    else
      return deviceStubs.get(connIdStr);
  }

  private Transport createTransportFromPlugin(Object connId)
  {
    // The first plugin that returns a non-null transport wins; an exception or missing class in
    // one plugin is logged and the next plugin is tried.
    if (connId == null)
      throw new IllegalArgumentException("connId is null");

    PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
    // The plugin manager stays locked for the whole scan, as in the other three factory methods.
    synchronized (mgr)
    {
      for (ServerPlugin plugin : mgr.plugins())
      {
        try
        {
          Transport transport = plugin.createTransport(connId);
          // A null result means the plugin does not handle this connection id.
          if (transport == null)
            continue;
          logger.info("Transport created: " + Utilities.shortConnId(connId) + " " + transport.getName());

          return transport;
        }
        catch (Exception | NoClassDefFoundError e)
        {
          logger.severe("Exception in " + plugin.getName() + ".createTransport(): " + e);
        }
      }
    }

    logger.warning("Transport NOT created: " + Utilities.shortConnId(connId));
    return null;
  }

  /**
   * Same first-non-null scan over the plugins, asking each for a dispatcher that speaks a protocol
   * over the given transport.
   */
  private Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> createDispatcherFromPlugin(
      Transport transport)
  {
    if (transport == null)
      throw new IllegalArgumentException("Transport is null");

    PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
    synchronized (mgr)
    {
      for (ServerPlugin plugin : mgr.plugins())
      {
        try
        {
          Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> disp = plugin
              .createDispatcher(transport);

          if (disp == null)
            continue;
          logger.info("Dispatcher created: " + transport.getConnId());
          return disp;
        }
        catch (Exception | NoClassDefFoundError e)
        {
          logger.severe("Exception in " + plugin.getName() + ".createDispatcher(): " + e);
        }
      }
    }

    logger.warning("Dispatcher NOT created: " + transport.getConnId());
    return null;
  }

  private <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> DeviceStub<I, O>
      createStubFromPlugin(Dispatcher<I, O> disp)
  {
    // Throws rather than return null, so callers must check the dispatcher first;
    // disconnectStub(Object) passes its result straight in.
    if (disp == null)
      throw new IllegalArgumentException("Dispatcher is null");

    PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
    synchronized (mgr)
    {
      for (ServerPlugin plugin : mgr.plugins())
      {
        try
        {
          DeviceStub<I, O> stub = plugin.createStub(disp);
          if (stub == null)
            continue;
          // The back reference is set before the stub is returned, so it is in place before the
          // stub is added or started.
          stub.setDeviceListSys(this);

          logger.info("Stub created: " + Utilities.shortConnId(disp.getConnId()) + " " + disp.getProtocol());
          return stub;
        }
        catch (Exception | NoClassDefFoundError e)
        {
          logger.severe("Exception in " + plugin.getName() + ".createStub(): " + e);
        }
      }
    }

    logger.warning("Stub NOT created: " + Utilities.shortConnId(disp.getConnId()) + " " + disp.getProtocol());
    return null;
  }

  private <I extends DeviceIncomingMessage, O extends DeviceOutgoingMessage> Device<I, O>
      createDeviceFromPlugin(DeviceStub<I, O> stub)
  {
    // The device type in DeviceInfo is what the log lines below report; a null info is rejected
    // before any plugin is asked.
    DeviceInfo info = stub.getInfo();
    if (info == null)
      throw new IllegalArgumentException("DeviceInfo is null");

    PluginManager<ServerPlugin> mgr = ServerPluginManager.getInstance();
    synchronized (mgr)
    {
      for (ServerPlugin plugin : mgr.plugins())
      {
        try
        {
          Device<I, O> dev = plugin.createDevice(stub, this);
          if (dev == null)
            continue;
          logger.info("Device " + info.getType() + " created with plugin " + plugin.getName());
          return dev;
        }
        catch (Exception | NoClassDefFoundError e)
        {
          logger.severe("Exception in " + plugin.getName() + ".createDevice(" + info.getType() + "): " + e);
        }
      }
    }

    logger.warning("Device NOT created: " + info.getType() + " [" + info.name + "]");
    return null;
  }

  public void attachDevice(DeviceStub<?, ?> stub)
  {
    // A device cached under the stub key from an earlier attach is reused unless the stub reports
    // a change.
    Device<?, ?> device = devices.get(stub.getKey());

    // wasChanged only counts when a cached device exists.
    boolean wasChanged = (device != null && stub.wasChanged());
    if (wasChanged)
    {
      logger.warning("The cached device does not match, will be replaced");
      // A changed stub is moved to the default group and its old device stopped and dropped before
      // a new device is built; it then stays in the default group.
      moveDevice(null, stub, defaultGroup);
      detachDevice(stub);
      device = null;
    }
    if (device == null)
    {
      device = createDeviceFromPlugin(stub);
      // When no plugin builds a device, DeviceEmpty wraps the stub info; if reading the info
      // fails, no device is attached.
      if (device == null)
      {
        try
        {
          DeviceInfo info = stub.getInfo();
          device = new DeviceEmpty(info, this);
        }
        catch (MessageException e)
        {
          // device stays null
        }
      }
    }
    if (device != null)
    {
      // The cast requires the stub's dispatcher to be a DispatcherBase, or a ClassCastException
      // follows.
      DispatcherBase<?, ?> disp = (DispatcherBase<?, ?>)stub.getDispatcher();

      device.setHwDispatcher(disp);

      devices.add(device);

      // Skipped for a changed stub, which was already placed in the default group above.
      if (!wasChanged)
        attachToGroup(stub);

      // The device starts only after it is wired to the dispatcher and registered.
      stub.startDevice(device);
    }
  }

  void detachDevice(DeviceStub<?, ?> stub)
  {
    // The device is stopped through its stub before it leaves the container.
    stub.stopDevice();
    devices.remove(stub.getKey());
  }

  private void attachToGroup(DeviceStub<?, ?> stub)
  {
    Group group = null;
    // A stub's own group key is used only when that group exists and is not the default; otherwise
    // the preconfigured map decides, for example a stub listed under group-lab joins that group.
    if (stub.getGroupKey() != null)
      group = getGroup(stub.getGroupKey());

    if (group == null || group.isDefault())
    {
      group = findPreconfiguredGroup(stub.getInfo());
      if (group.isDefault())
        logger.info("No preconfigured group for stub " + stub.getKey());
    }
    group.add(null, stub);
  }

  private void disconnectStub(Object connId)
  {
    // Ignored outside STARTED. For an unknown id this builds and registers a new stub but does not
    // start it; a known stub is left untouched.
    if (state() != ModuleState.STARTED)
      return;

    // The id's string form is the key the stub would be stored under.
    String connIdStr = connId.toString();

    DeviceStub<?, ?> stub = deviceStubs.get(connIdStr);
    if (stub == null)
    {
      Transport transport = createTransport(connId);
      if (transport == null)
        return;

      Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> disp;
      disp = createDispatcherFromPlugin(transport);

      stub = createStubFromPlugin(disp);
      if (stub != null)
      {
        logger.info("Adding device stub: " + Utilities.shortConnId(connIdStr));
        deviceStubs.add(stub);
      }
    }
  }

  ////////////////////////////////////////////////////////////////////////////////

  public DeviceStub<?, ?> getDeviceStub(String key)
  {
    return deviceStubs.get(key);
  }

  public DeviceStub<?, ?> getDeviceStubById(int id)
  {
    // Iteration holds the container's iterator lock; the first stub whose id matches is returned.
    synchronized (deviceStubs.iteratorSync())
    {
      for (DeviceStub<?, ?> stub : deviceStubs)
      {
        if (id == stub.getId())
          return stub;
      }
    }
    return null;
  }

  public DeviceStub<?, ?> getDeviceStubByName(String name)
  {
    if (name != null)
    {
      synchronized (deviceStubs.iteratorSync())
      {
        for (DeviceStub<?, ?> stub : deviceStubs)
        {
          // Compares against the name in each stub's DeviceInfo; a null name returns null without
          // scanning.
          if (name.equals(stub.getInfo().name))
            return stub;
        }
      }
    }
    return null;
  }

  public Object deviceStubsIteratorSync()
  {
    // Exposes the lock that callers must hold while iterating deviceStubs().
    return deviceStubs.iteratorSync();
  }

  public Collection<DeviceStub<?, ?>> deviceStubs()
  {
    return deviceStubs.modules();
  }

  public Group getGroup(String groupKey)
  {
    Group group;
    synchronized (groups)
    {
      group = groups.get(groupKey);
    }
    return group;
  }

  public Group getGroupByName(String name)
  {
    synchronized (groups)
    {
      for (Group group : groups.values())
      {
        if (group.getName().equals(name))
          return group;
      }
    }
    return null;
  }

  public Group getGroupByExpId(int id)
  {
    // Groups without an experiment subsystem are skipped; the first match wins.
    Group ret = null;
    synchronized (groups)
    {
      for (Group group : groups.values())
      {
        LiveExperimentSubSystem expSys = group.getExperimentSys();
        if (expSys != null && expSys.getId() == id)
        {
          ret = group;
          break;
        }
      }
      return ret;
    }
  }

  public Collection<Group> groups()
  {
    // A copy is returned so callers can iterate without holding the groups lock.
    List<Group> list = new ArrayList<Group>();
    synchronized (groups)
    {
      list.addAll(groups.values());
    }
    return list;
  }

  public Collection<Device<?, ?>> devices()
  {
    // Built from each stub's current device, skipping stubs without one, rather than from the
    // devices container.
    List<Device<?, ?>> list = new ArrayList<Device<?, ?>>();

    synchronized (deviceStubs.iteratorSync())
    {
      for (DeviceStub<?, ?> stub : deviceStubs)
      {
        Device<?, ?> device = stub.getDevice();
        if (device != null)
          list.add(device);
      }
    }
    return list;
  }

  public Group addGroup(Object connId, GroupInfo info, String[] devIdsArray)
  {
    // A group with the same name is returned unchanged and nothing is broadcast.
    Group group = getGroupByName(info.name);

    if (group == null)
    {
      synchronized (groups)
      {
        if (!Server.hasFeature(Feature.EXP_GROUP_UNLIMIT))
        {
          int groupCount = groups.size();
          // Without the unlimited-groups feature, a new group is refused once three groups exist:
          // default plus two others, size 3 > 2.
          if (groupCount > 2)
          {
            sendPacket(connId, "#add-group", "license");
            // Null tells the caller the license check refused the group.
            return null;
          }
        }

        group = new Group(info, this);

        logger.info("Creating group: " + info.key);
        groups.put(group.getKey(), group);

        if (devIdsArray != null && devIdsArray.length > 0)
        {
          // Only non-empty device lists are recorded for preconfigured matching.
          configGroupsIds.put(info.getKey(), devIdsArray);
        }
      }
      try
      {
        // Startup runs outside the groups lock; a failure is logged, but the group stays
        // registered and is still announced.
        group.startup();
      }
      catch (ModuleException e)
      {
        logger.log(Level.SEVERE, "Error starting up the group " + info.name, e);
      }

      // Clients receive the group info and the number of preconfigured device keys, which is zero
      // for client-made groups.
      sendPacketToAll("add-group", info, devIdsArray == null ? 0 : devIdsArray.length);

      logger.info("Group " + info + " was added by " + Server.getPersonName(connId));
    }
    else
    {
      logger.info("Creating group " + info.key + ": name " + info.name + " already exists");
    }
    return group;
  }

  public void removeGroup(Object connId, GroupInfo info)
  {
    Group group;
    synchronized (groups)
    {
      group = groups.get(info.key);
    }

    // Unknown senders are rejected before any group checks.
    PersonBase person = Server.getPerson(connId);
    if (person == null)
    {
      sendPacket(connId, "#remove-group", "No such person");
      return;
    }

    // Missing groups, non-admin senders, the default group and a group that is recording are all
    // refused, and the sender gets the info back.
    if (group == null || !person.hasAccess(Role.ADMIN) || group.isDefault() || group.isRecording())
    {
      sendPacket(connId, "#remove-group", info);
      logger.info("Group " + info + " was NOT removed by " + Server.getPersonName(connId));
    }
    else
    {
      List<Integer> devIds = new ArrayList<Integer>();

      // Every member stub is moved to the default group before the group is dropped, so no stub is
      // left pointing at a removed group.
      for (DeviceStub<?, ?> stub : deviceStubs())
      {
        if (group.containsStub(stub))
        {
          devIds.add(stub.getId());
          moveDevice(connId, stub, defaultGroup);
        }
      }

      synchronized (groups)
      {
        groups.remove(info.key);
        // Dropping the config entry stops findPreconfiguredGroup from routing devices to the
        // removed key.
        configGroupsIds.remove(info.key);
      }

      sendPacketToAll("remove-group", info);

      // The group's saved session data is cleared after clients are told.
      group.removeFromSession();

      logger.info("Group " + info + " was removed by " + Server.getPersonName(connId));
    }
  }

  /////////////////////////////////////////////////////////////////////////////////////////

  private void moveDevice(Object connId, DeviceStub<?, ?> stub, Group group)
  {
    // A stub with no current group, or a key not in the map, is simply added to the target.
    Group oldGroup = getGroup(stub.getGroupKey());
    if (oldGroup != null)
    {
      oldGroup.remove(connId, stub);
      oldGroup.saveDevicesToSession(false);
    }

    // Clients hear of the move before the target group receives the stub.
    sendPacketToAll("move-device", stub.getKey(), group.getKey());

    group.add(connId, stub);
    // Both groups' device lists are stored and the session saved, so the new membership persists.
    group.saveDevicesToSession(false);

    ConfigSession cfg = ConfigSession.getInstance();
    cfg.saveSession();

    logger.info("Device " + stub.getKey() + " was moved to group " + group.getKey() + " by "
        + Server.getPersonName(connId));
  }

  private void addPredefinedStubs()
  {
    ServerConfig cfg = ServerConfig.getConfig();
    // Server-configured TCP addresses come first, then each plugin's configured connection ids.
    Collection<InetSocketAddress> inetAddrs = cfg.getInetAddrs();

    if (inetAddrs != null)
    {
      for (InetSocketAddress inetAddr : inetAddrs)
        addStub(inetAddr);
    }

    for (ServerPlugin plugin : ServerPluginManager.getInstance().plugins())
    {
      Object[] connIds = null;
      try
      {
        connIds = plugin.configuredDevices(ServerConfig.getInstance());
      }
      catch (Exception | NoClassDefFoundError e1)
      {
        logger.severe("Error in " + plugin.getName() + ".configuredDevices(): " + e1);
        // A plugin that fails here adds no stubs; the others still run.
        continue;
      }
      if (connIds != null)
      {
        for (Object connId : connIds)
          addStub(connId);
      }
    }
  }

  private Transport createTransport(Object connId)
  {
    // Strings become serial clients, socket addresses TCP clients on the server's shared selector,
    // and any other id is offered to the plugins.
    if (connId instanceof String)
      return new SerialClient((String)connId);
    else if (connId instanceof InetSocketAddress)
      return new TcpClient((InetSocketAddress)connId, Server.getTcpSelector());
    else
      return createTransportFromPlugin(connId);
  }

  private DeviceStub<?, ?> addStub(Object connId)
  {
    String connIdStr = connId.toString();

    // Returns null both for an id that already has a stub and for a failed build, so callers
    // cannot tell these apart.
    DeviceStub<?, ?> stub = deviceStubs.get(connIdStr);
    if (stub != null)
      return null;

    Transport transport = createTransport(connId);
    if (transport == null)
      return null;

    Dispatcher<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> disp;
    disp = createDispatcherFromPlugin(transport);

    if (disp == null)
      return null;

    String protocol = disp.getProtocol();

    stub = createStubFromPlugin(disp);
    if (stub != null)
    {
      // The status listener is attached before the stub is added, so its dispatcher's disconnect
      // and error events reach HwStatusListener.
      disp.addListener(statusListener);

      logger.info("Adding device stub: " + Utilities.shortConnId(connIdStr) + " (" + protocol + ")");
      // The stub is registered but not started; startup or the caller starts it.
      deviceStubs.add(stub);
    }
    return stub;
  }

  /////////////////////////////////////////////////////////////////////////////////////////
  /**
   * Adds a user-defined TCP device and records it in the session configuration.
   * 
   * @param inetAddr
   * @throws ModuleException
   */
  public void addUserStub(InetSocketAddress inetAddr) throws ModuleException
  {
    // Ignored unless STARTED, so the session lists are left untouched in that case as well.
    if (state() != ModuleState.STARTED)
      return;

    ConfigSession cfg = ConfigSession.getInstance();
    // host:port, as devices.tcp.addrs is read back
    String addrStr = inetAddr.getHostString() + ":" + inetAddr.getPort();

    // remove from removed list
    String removedDevices = cfg.getProperty("devices.tcp.addrs.removed", "");
    if (removedDevices.contains(addrStr))
    {
      // Removes the entry and tidies the commas: "a:1,b:2,c:3" without b:2 gives "a:1,,c:3", then
      // "a:1,c:3"; removing a:1 leaves ",b:2,c:3", then "b:2,c:3".
      removedDevices = removedDevices.replace(addrStr, "").replaceAll("^,", "").replaceAll(",$", "").replaceAll(",,",
          ",");
      cfg.setProperty("devices.tcp.addrs.removed", removedDevices);
    }

    String addedDevices = cfg.getProperty("devices.tcp.addrs.added", "");

    // Appends without a leading comma to an empty list, and only if the address is not already
    // present.
    if (addedDevices.isEmpty())
      addedDevices += addrStr;
    else if (!addedDevices.contains(addrStr))
      addedDevices += ("," + addrStr);

    cfg.setProperty("devices.tcp.addrs.added", addedDevices);

    DeviceStub<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> stub;
    stub = addStub(inetAddr);

    // null when the stub already exists or could not be created
    if (stub != null)
      stub.startup();
  }

  public void removeStub(DeviceStub<?, ?> stub)
  {
    if (stub == null)
      return;

    // Only unregisters; callers shut the stub down first, as removeUserStub does.
    deviceStubs.remove(stub.getKey());

  }

  public void removeUserStub(InetSocketAddress inetAddr) throws ModuleException
  {
    // Unlike addUserStub, this runs in any state.
    ConfigSession cfg = ConfigSession.getInstance();
    // host:port, as devices.tcp.addrs is read back
    String addrStr = inetAddr.getHostString() + ":" + inetAddr.getPort();

    // remove from added list
    String addedDevices = cfg.getProperty("devices.tcp.addrs.added", "");
    if (addedDevices.contains(addrStr))
    {
      addedDevices = addedDevices.replace(addrStr, "").replaceAll("^,", "").replaceAll(",$", "").replaceAll(",,", ",");
      cfg.setProperty("devices.tcp.addrs.added", addedDevices);
    }

    String removedDevices = cfg.getProperty("devices.tcp.addrs.removed", "");
    if (removedDevices.isEmpty())
      removedDevices += addrStr;
    else if (!removedDevices.contains(addrStr))
      removedDevices += ("," + addrStr);

    cfg.setProperty("devices.tcp.addrs.removed", removedDevices);

    // The stub is found through the address's toString, the same key addStub stored.
    DeviceStub<? extends DeviceIncomingMessage, ? extends DeviceOutgoingMessage> stub = getStub(inetAddr);

    if (stub != null)
    {
      stub.shutdown();
    }

    removeStub(stub);
  }

  ///////////////////////////////////////////////////////////////////////////
  private class DevicesOperationHandler extends MasterPacketOperationHandler
  {
    @Override
    public void handlePacket(Object connId, String op, ParBase o, boolean isError)
    {
      // Operations not listed here are ignored; replies whose op starts with # carry the error.
      switch (op)
      {
        case "list":
        {
          ParMap.Builder bld = new ParMap.Builder();

          List<Object> groupList = new ArrayList<Object>();
          synchronized (groups)
          {
            for (Group group : groups.values())
              groupList.add(group.getInfo());
          }
          bld.put("groups", groupList);

          List<Object> devList = new ArrayList<Object>();
          synchronized (deviceStubs.iteratorSync())
          {
            for (DeviceStub<?, ?> stub : deviceStubs)
            {
              // Only stubs reporting ready are listed, so devices still connecting are absent from
              // the reply.
              if (stub.isReady())
                devList.add(stub.getInfo());
            }
          }
          bld.put("devices", devList);

          sendPacket(connId, op, bld.getMap());
        }
          break;
        case "add-group":
        {
          GroupInfo info = new GroupInfo();
          info.deserialize(o);
          Group grp = getGroupByName(info.name);

          if (grp != null)
          {
            sendPacket(connId, "#add-group", "Group " + info.name + " already exists");
            break;
          }

          // The server generates a fresh key and ignores any key sent by the client.
          info.key = GroupInfo.generateKey();
          addGroup(connId, info, null);
        }
          break;
        case "remove-group":
        {
          GroupInfo info = new GroupInfo();
          info.deserialize(o);

          removeGroup(connId, info);
        }
          break;

        case "move-devices":
        {
          // Item 1 is the target group key and item 0 an array of device keys; unknown device keys
          // are skipped.
          String groupKey = o.getItem(1).getString();
          Group group;
          synchronized (groups)
          {
            group = groups.get(groupKey);
          }

          ParBase pars = o.getItem(0);
          for (ParBase keyObj : pars.getArray())
          {
            String devKey = keyObj.getString();
            DeviceStub<?, ?> devStub = getDeviceStub(devKey);

            if (devStub != null)
            {
              if (logger.isLoggable(Level.FINE))
                logger.fine("Moving device " + devStub.getConnId() + " to group " + group.getKey());

              moveDevice(connId, devStub, group);
            }
          }
        }
          break;
        case "reset-device":
        {
          String devKey = o.getString();

          DeviceStub<?, ?> stub = getDeviceStub(devKey);
          if (stub != null)
          {
            try
            {
              // The stub is shut down and started again, then every client is told the device was
              // reset.
              stub.shutdown();
              stub.startup();
              sendPacketToAll("reset-device", devKey);
            }
            catch (ModuleException e)
            {
              logger.log(Level.SEVERE, "Error restarting the device " + devKey);
              sendPacket(connId, "#reset-device", e.getMessage());
            }
          }
        }
          break;
      }
    }
  }

  ///////////////////////////////////////////////////////////////////////////////////////////

  private class HwStatusListener implements StatusListener
  {
    @Override
    public void statusChanged(StatusEvent e)
    {
      if (logger.isLoggable(Level.FINE))
        logger.fine("HW " + e.getName() + ": " + e.getValue());

      String statusName = e.getName();
      // Disconnect, error and destroyed events call disconnectStub with the event value;
      // connected, handshaked and others are ignored.
      switch (statusName)
      {
        case "disconnected":
        case "error":
          disconnectStub(e.getValue());
          break;
        case "destroyed":
          disconnectStub(e.getValue());
          // Only a destroyed event sent by a transport is passed to the detector as a removed
          // port.
          if (e.getSender() instanceof Transport)
          {
            if (detector != null)
              detector.portRemoved(e.getValue());
          }

          break;
        case "connected":
        case "handshaked":
        default:
          //DO_NOTHING
          break;
      }
    }
  }

  private void connectStub(String connIdStr)
  {
    DeviceStub<?, ?> stub = null;
    boolean isNew = false;

    // Lock on the container so the check and add happen together for concurrent port events.
    synchronized (deviceStubs)
    {
      if (!deviceStubs.contains(connIdStr))
      {
        stub = addStub(connIdStr);
        isNew = true;
      }
      else
      {
        stub = deviceStubs.get(connIdStr);
      }
    }

    try
    {
      // A new stub is started; an existing one is reconnected.
      if (isNew)
        stub.startup();
      else
        stub.connect();
    }
    catch (ModuleException ex)
    {
      logger.severe("Exception connecting serial dispatcher: " + connIdStr + ": " + ex);
    }
  }

  /**
   * Synchronized on this object; an unknown id is ignored and a failed disconnect is logged.
   */
  private synchronized void disconnectStub(String connIdStr)
  {
    DeviceStub<?, ?> stub = deviceStubs.get(connIdStr);
    try
    {
      if (stub != null)
        stub.disconnect();
    }
    catch (ModuleException ex)
    {
      logger.log(Level.SEVERE, "Exception disconnecting serial dispatcher: " + connIdStr, ex);
    }
  }

  private class PortDetectorStatusListener implements StatusListener
  {
    @Override
    public void statusChanged(StatusEvent evt)
    {
      Object connId = evt.getValue();
      String change = evt.getName();

      // Detector events carry the port name as a string: created connects or builds a stub,
      // destroyed disconnects it.
      switch (change)
      {
        case "created":
          connectStub((String)connId);
          break;
        case "destroyed":
          disconnectStub((String)connId);
          break;
        default:
          // DO NOTHING
          break;
      }
    }
  }
}
