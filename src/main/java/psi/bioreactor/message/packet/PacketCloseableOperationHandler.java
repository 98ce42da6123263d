/*
 * An operation handler that is also told when the connection closes or opens, through
 * MasterPacketOperationHandler's onClose and onOpen.
 */
package psi.bioreactor.message.packet;

public abstract class PacketCloseableOperationHandler extends PacketOperationHandler {

	public PacketCloseableOperationHandler(String opPattern) {
		super(opPattern);
	}

	public PacketCloseableOperationHandler(String[] opPatterns) {
		super(opPatterns);
	}

	public abstract void onClose();

	public abstract void onOpen();
}
