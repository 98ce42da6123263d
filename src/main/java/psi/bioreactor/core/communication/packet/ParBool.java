/*
 * Boolean packet value: a type byte and one data byte, 1 for true and 0 for false.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.ByteBuffer;

public class ParBool extends ParPrimitive {
	private static final int SIZE = 1;
	private boolean value;

	public ParBool(boolean b) {
		super(ParBase.TYPE_BOOL);
		this.value = b;
	}

	@Override
	public Boolean getValue() {
		return value;
	}

	@Override
	public void serialize(ByteBuffer bb) {
		super.serialize(bb);
		bb.put((byte)(value ? 1 : 0));
	}

	@Override
	public void deserialize(ByteBuffer bb) {
		// With no byte left, nothing is consumed and expected is set, so a later call can retry.
		if (bb.remaining() < SIZE) {
			expected = SIZE;
			return;
		}
		// Only a byte equal to 1 reads as true; any other byte gives false.
		value = bb.get() == 1;
		expected = 0;
	}
	
	@Override
	public String toString(String pad) {
		return Boolean.toString(value);
	}
	
	@Override
	public String toString() {
		return toString(null);
	}

	@Override
	public int length() { return super.length() + SIZE; }
}
