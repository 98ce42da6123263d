/*
 * Holds an ordered list of ParBase items and writes it as the inherited header, a 4-byte item
 * count, then each item in order, with null items written as ParNull.NULL. length() adds up the
 * same pieces, so it matches what serialize writes as long as each item's own length() does.
 * deserialize can be called again and again on a short buffer: it keeps partly read items in seq
 * between calls and sets expected before returning early. The static helpers and constructors turn
 * plain values, arrays, collections or text lines into items.
 */
package psi.bioreactor.core.communication.packet;

import java.nio.BufferOverflowException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collection;

import psi.bioreactor.core.communication.message.MessageException;

public class ParSequence extends ParBase {
    public ParBase[] seq;

    /**
     * When the varargs array is itself a ParBase[] (one ParBase[] passed as the only argument), it
     * is wrapped as is and shared. Separate arguments arrive as an Object[], so each of them,
     * ParBase or not, goes through PacketBuilder.toSerialized.
     */
    public static ParSequence newVA(Object ... objs) {
        if (objs == null)
            return null;
        if (objs instanceof ParBase[])
            return new ParSequence((ParBase[])objs);
        ParBase [] s = new ParBase[objs.length];
        int i = 0;
        for (Object o : objs)
            s[i++] = PacketBuilder.toSerialized(o);
        return new ParSequence(s);
    }

    /**
     * String.split drops trailing empty strings, so "a\nb\n" and "a\nb" both give two items. A
     * null string yields ParNull.NULL rather than an empty sequence.
     */
    public static ParBase createLines(String str) {
        if (str == null)
            return ParNull.NULL;
        return new ParSequence(str.split("\n"));
    }

    /**
     * Appends a newline after every item, the last included, so items a and b give "a\nb\n". A
     * null argument, or one whose isNull() is true, yields null.
     */
    public static String mergeLines(ParBase o) {
        if (o == null || o.isNull())
            return null;
        StringBuilder bld = new StringBuilder();
        for (ParBase it: o.getArray())
            bld.append(it.getString()).append("\n");
        return bld.toString();
    }

    /**
     * Leaves seq null, which deserialize reads as "item count not yet read". getCount and
     * serialize need seq set first.
     */
    public ParSequence() {
        super(7);
    }

    /**
     * Keeps the caller's array itself, so later writes to it show up in this sequence.
     */
    public ParSequence(ParBase [] objs) {
        super(7);
        seq = objs;
    }

    /**
     * Copies objs[from, to). A to past the end pads the copy with nulls, which serialize writes as
     * ParNull.NULL.
     */
    public ParSequence(ParBase [] objs, int from, int to) {
        super(7);
        seq = Arrays.copyOfRange(objs, from, to);
    }

    public ParSequence(Object[] objs) {
        super(7);
        int len = objs == null ? 0 : objs.length;
        seq = new ParBase[len];
        int i = 0;
        if (len > 0)
            for (Object o : objs)
                seq[i++] = PacketBuilder.toSerialized(o);
    }

    public ParSequence(int[] objs) {
        super(7);
        int len = objs == null ? 0 : objs.length;
        seq = new ParBase[len];
        int i = 0;
        if (len > 0)
            for (int o : objs)
                seq[i++] = new ParInt(o);
    }

    public ParSequence(double[] objs) {
        super(7);
        int len = objs == null ? 0 : objs.length;
        seq = new ParBase[len];
        int i = 0;
        if (len > 0)
            for (double o : objs)
                seq[i++] = new ParDouble(o);
    }

    public ParSequence(long[] objs) {
        super(7);
        int len = objs == null ? 0 : objs.length;
        seq = new ParBase[len];
        int i = 0;
        if (len > 0)
            for (long o : objs)
                seq[i++] = new ParLong(o);
    }

    public ParSequence(Collection<?> objs) {
        this(objs == null ? (Object[])null : objs.toArray(new Object[0]));
    }


    @Override
    public Object getValue() {
        // Returns the live array, not a copy.
        return seq;
    }

    public ParBase get(int idx) {
        return seq[idx];
    }

    public int getCount() {
        return seq.length;
    }

    @Override
    public void serialize(ByteBuffer bb) {
        super.serialize(bb);
        bb.putInt(seq.length);
        for (ParBase obj : seq) {
            (obj != null ? obj : ParNull.NULL).serialize(bb);

        }
    }


    @Override
    public void deserialize(ByteBuffer bb) throws MessageException {
        int i;
        // Each pass either returns because the buffer ran short, with expected set, or completes
        // one item. seq and the partly read items in it carry the progress into the next call.
        while (!isDeserialized()) {
            if (seq == null) {
                if (bb.remaining() < 4) {
                    expected = 4;
                    return;
                }
                int count = bb.getInt();
                if (count < 0 || count > bb.capacity())
                    throw new MessageException("Invalid sequence length: " + count + " (buffer capacity " + bb.capacity() + ")", new BufferOverflowException());
                seq = new ParBase [count];
                if (count == 0) {
                    expected = 0;
                    return;
                }
            }

            // Finds the first item that is missing or only partly read, so items already complete
            // are skipped on a resumed call.
            for (i = 0;  i < seq.length; i++) {
                if (seq[i] == null || !seq[i].isDeserialized())
                    break;
            }
            if (i == seq.length) {
                expected = 0;
                return;
            }

            if (seq[i] == null)
                seq[i] = ParBase.deserializeObj(bb);
            else
                seq[i].deserialize(bb);

            // deserializeObj returned no item, so the call stops with expected set to 1.
            if (seq[i] == null) {
                expected = 1;
                return;
            }
            if (!seq[i].isDeserialized()) { // item expects more input
                expected = seq[i].getExpected();
                return;
            }
            if (i == seq.length - 1 && seq[i] != null && seq[i].isDeserialized())
                expected = 0;

        }
    }

    @Override
    public String toString(String pad) {
        // Each item goes on its own line, indented two spaces deeper than pad, so nested sequences
        // step further in. Items a and b with pad "" give "[\n  a\n  b\n]".
        StringBuilder sb = new StringBuilder();
        sb.append("[\n");
        String pad2 = pad + "  ";
        for (ParBase o : seq) {
            if (o != null)
                sb.append(pad2).append(o.toString(pad2));
            else
                sb.append(pad2).append("<null>");
            sb.append("\n");
        }
        sb.append(pad).append("]");
        return sb.toString();
    }

    @Override
    public String toString() {
        return toString("");
    }

    @Override
    public int length() {
        // The 4 extra bytes are the item count. Null items are written as ParNull.NULL, so they
        // count as that.
        int len = super.length() + 4;
        if (seq != null)
            for (ParBase o : seq) {
                len += (o != null ? o : ParNull.NULL).length();
            }
        return len;
    }
}
