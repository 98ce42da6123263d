package psi.bioreactor.server;

import java.util.logging.Logger;

import psi.bioreactor.core.communication.dispatch.Dispatcher;
import psi.bioreactor.core.module.ModuleException;
import psi.bioreactor.core.module.ModuleState;
import psi.bioreactor.message.packet.HierarchicalPacketListener;
import psi.bioreactor.message.packet.Packet;
import psi.bioreactor.message.packet.PacketHandler;

/**
 * Base class for server subsystems
 */
public abstract class SubSystem extends PacketHandler implements psi.bioreactor.core.module.Module
{
	private static final Logger	logger	= Logger.getLogger(SubSystem.class.getName());
	protected ModuleState		state	= ModuleState.CREATED;

	public SubSystem(String key, HierarchicalPacketListener listener, Dispatcher<Packet, Packet> dispatcher)
	{
		super(key, listener, dispatcher);
	}

	public SubSystem(String key, PacketHandler parentHandler)
	{
		super(key, parentHandler);
	}

	@Override
	public void startup() throws ModuleException
	{
		// Only marks the start as pending and logs it. No further state change happens here.
		state = ModuleState.START_PENDING;
		logger.info("SubSystem startup: " + path() + "...");
	}

	@Override
	public void shutdown() throws ModuleException
	{
		state = ModuleState.STOP_PENDING;
		logger.info("SubSystem shutdown: " + path() + "...");
	}

	@Override
	public String getKey()
	{
		return getComponent();
	}

	@Override
	public Server getServer()
	{
		return Server.getInstance();
	}

	@Override
	public ModuleState state()
	{
		return state;
	}

	/**
	 * Extracts the operation that is sent back in the response from the
	 * request's operation, if any.
	 * 
	 * @param op
	 *            The request operation (e.g. required, get-required,..)
	 * @return the operation that is used in the response. (in the above cases
	 *         "required")
	 */
	public final static String responseOp(String op)
	{
		// Strips only a leading four-character "get-" or "set-", e.g. "set-required" gives
		// "required". Other operations are returned unchanged. op must not be null.
		if (!op.startsWith("get-") && !op.startsWith("set-"))
			return op;
		return op.substring(4);
	}
}
