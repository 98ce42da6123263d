/*
 * Int packet value: a type byte followed by a 4-byte int, 5 bytes in total, as length reports.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

public class ParInt extends ParPrimitive {
	private static final int SIZE = 4;
	private int value;

	public ParInt(int x) {
		super(ParBase.TYPE_INT);
		value = x;
	}

	@Override
	public Integer getValue() {
		return value;
	}

	@Override
	public void serialize(ByteBuffer bb) {
		super.serialize(bb);
		bb.putInt(value);
	}

	@Override
	public void deserialize(ByteBuffer bb) {
		// Short input consumes nothing, and expected stays at 4 until a later call finds all four
		// bytes.
		if (bb.remaining() < SIZE) {
			expected = SIZE;
			return;
		}
		value = bb.getInt();
		expected = 0;
	}
	
	@Override
	public String toString(String pad) {
		return Integer.toString(value);
	}
	
	@Override
	public String toString() {
		return toString(null);
	}

	@Override
	public int length() { return super.length() + SIZE; }
}
