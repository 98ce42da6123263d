/*
 * Long packet value, which PacketBuilder also makes from a Date: a type byte and an 8-byte long, 9
 * bytes in all.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

public class ParLong extends ParPrimitive {
	private static final int SIZE = 8;
	private long value;

	public ParLong(long x) {
		super(ParBase.TYPE_LONG);
		value = x;
	}

	@Override
	public Long getValue() {
		return value;
	}

	@Override
	public void serialize(ByteBuffer bb) {
		super.serialize(bb);
		bb.putLong(value);
	}

	@Override
	public void deserialize(ByteBuffer bb) {
		// With fewer than 8 bytes left, nothing is read and expected becomes 8 for a retry.
		if (bb.remaining() < SIZE) {
			expected = SIZE;
			return;
		}
		value = bb.getLong();
		expected = 0;
	}
	
	@Override
	public String toString(String pad) {
		return Long.toString(value);
	}
	
	@Override
	public String toString() {
		return toString(null);
	}

	@Override
	public int length() { return super.length() + SIZE; }
}
