/*
 * Carries a string as the inherited header, a 4-byte byte count and its UTF-8 bytes. The encoded
 * bytes are cached in cachedBytes by whichever of serialize or length() runs first, or kept from
 * deserialize, so encoding happens once. deserialize reads only the count and the bytes, and it
 * can stop and resume when the buffer is short.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import psi.bioreactor.core.communication.message.MessageException;

public class ParString extends ParPrimitive {
    private static final Charset CHARSET = StandardCharsets.UTF_8;

    static final int LEN_SIZE = 4;

    private String value;
    /**
     * A null value is cached as zero bytes, so it is written with length 0 and reads back as the
     * empty string, not null.
     */
    private byte[] cachedBytes;

    public ParString(String s) {
        super(5);
        value = s;
    }

    ParString(String s, int typeId) {
        super(typeId);
        value = s;
    }

    @Override
    public String getValue() {
        return value;
    }

    @Override
    public void serialize(ByteBuffer bb) {
        super.serialize(bb);

        if (cachedBytes == null)
            cachedBytes = value == null ? new byte[0] : value.getBytes(CHARSET);

        writeString(bb, cachedBytes);
    }

    @Override
    public void deserialize(ByteBuffer bb) throws MessageException {
        if (bb.remaining() < LEN_SIZE) {
            expected = LEN_SIZE;
            return;
        }
        int len = bb.getInt();
        // A negative length or one above the buffer capacity can never be satisfied. The error
        // shows up to the next 100 bytes for diagnosis.
        if (len < 0 || bb.capacity() < len) {
            int lenx = Math.min(bb.remaining(), 100);
            String startHex = Arrays.toString( Arrays.copyOfRange(bb.array(), bb.position(), bb.position() + lenx));
            String startStr = new String( bb.array(), bb.position(), lenx);

            throw new MessageException("Buffer overflow - string too long: " + len + " > " + bb.capacity() + " starting with:\n" + startHex, new BufferOverflowException());
        }

        // The length is pushed back so that the next call rereads it. expected counts only the
        // payload: "abc" with 2 bytes left after the prefix gives expected 3.
        if (bb.remaining() < len) {
            expected = len;
            bb.position(bb.position() - LEN_SIZE);
            return;
        }
        cachedBytes = new byte[len];
        bb.get(cachedBytes);
        value = new String(cachedBytes, CHARSET);
        expected = 0;

    }


    /**
     * The prefix is the UTF-8 byte count, not the char count: "é" is one char but gets prefix 2.
     */
    public static void writeString(ByteBuffer bb, String s) {
        byte[] bytes = s.getBytes(CHARSET);
        writeString(bb, bytes);
    }

    public static void writeString(ByteBuffer bb, byte[] bytes) {
        bb.putInt(bytes.length);
        bb.put(bytes);
    }

    @Override
    public String toString(String pad) {
        // pad is ignored and the raw value is returned, null included.
        return value;
    }

    @Override
    public String toString() {
        return toString(null);
    }

    @Override
    public int length() {
        if (cachedBytes != null)
            return super.length() + LEN_SIZE + cachedBytes.length;

        cachedBytes = value == null ? new byte[0] : value.getBytes(CHARSET);

        return super.length() + LEN_SIZE + cachedBytes.length;
    }
}
