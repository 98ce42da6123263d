package psi.bioreactor.core.communication.packet;

import java.io.IOException;

public interface PacketSerializable {
	ParBase serialize();
	/** Restores the state from a deserialized packet value. */
	void deserialize(ParBase par) throws IOException;
}
