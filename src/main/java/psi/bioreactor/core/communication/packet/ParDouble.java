/*
 * Double packet value: a type byte followed by the 8-byte double in the buffer's byte order, 9
 * bytes in all; the float constructor widens its argument.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

public class ParDouble extends ParPrimitive {
	private static final int SIZE = 8;
	private double value;

	public ParDouble(float x) {
		super(ParBase.TYPE_DOUBLE);
		value = x;
	}
	
	public ParDouble(double x) {
		super(ParBase.TYPE_DOUBLE);
		value = x;
	}

	@Override
	public Double getValue() {
		return value;
	}

	@Override
	public void serialize(ByteBuffer bb) {
		super.serialize(bb);
		bb.putDouble(value);
	}

	@Override
	public void deserialize(ByteBuffer bb) {
		// With fewer than 8 bytes left, nothing is consumed and expected becomes 8, so the caller
		// can retry with more data.
		if (bb.remaining() < SIZE) {
			expected = SIZE;
			return;
		}
		value = bb.getDouble();
		expected = 0;
	}
	
	@Override
	public String toString(String pad) {
		return Double.toString(value);
	}
	
	@Override
	public String toString() {
		return toString(null);
	}

	@Override
	public int length() { return super.length() + SIZE; }
}
