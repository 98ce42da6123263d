/*
 * Null packet value held as one shared instance, so isNull can compare by identity; it has no body
 * beyond the type byte and reads nothing when decoded.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

import psi.bioreactor.core.communication.message.MessageException;

public class ParNull extends ParBase {
	public static final ParBase NULL = new ParNull();

	private ParNull() {
		super(TYPE_NULL);
	}

	@Override
	public String toString() {
		return "null";
	}
	
	@Override
	public String toString(String pad) {
		return "null";
	}

	@Override
	public Object getValue() {
		return null;
	}

	@Override
	public void deserialize(ByteBuffer bb) throws MessageException {
		expected = 0;
	}
}
