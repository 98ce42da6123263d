/*
 * Turns plain Java values into the packet value tree of ParBase subclasses, and assembles request
 * packets from a path, an operation and arguments. toSerialized picks a wrapper by runtime class
 * and recurses into arrays, collections and maps, so nested values become nested sequences and
 * maps. createA puts the serialized arguments after a header that holds the path and operation.
 */
package psi.bioreactor.core.communication.packet;

import java.util.Collection;
import java.util.Date;
import java.util.Map;
import java.util.Set;

public class PacketBuilder {
	public static ParBase toSerialized(Object x) throws ClassCastException {
		// Null becomes the shared ParNull singleton, so every result is a ParBase and never a Java
		// null.
		if (x == null) return ParNull.NULL;
		Class<?> c = x.getClass();
		// Boxed types are matched by exact class; Float is widened to a double and Short and Byte
		// to an int, so their original width is lost.
		if (c == String.class) return new ParString((String)x);
		if (c == Double.class) return new ParDouble((Double)x);
		if (c == Float.class) return new ParDouble((Float)x);
		if (c == Integer.class) return new ParInt((Integer)x);
		if (c == Long.class) return new ParLong((Long)x);
		if (c == Boolean.class) return new ParBool((Boolean)x);
		if (c == Short.class) return new ParInt((Short)x);
		if (c == Byte.class) return new ParInt((Byte)x);
		if (c.isEnum()) {
			return new ParString(((Enum<?>)x).name());
		}
		if (x instanceof ParBase) return (ParBase)x;
		if (x instanceof PacketSerializable) return ((PacketSerializable)x).serialize();
		if (x instanceof double[]) return new ParSequence((double[])x);
		if (x instanceof int[]) return new ParSequence((int[])x);
		if (x instanceof long[]) return new ParSequence((long[])x);
		// Other arrays are treated as Object arrays and converted element by element, e.g. {1,
		// "a"} becomes a sequence of ParInt and ParString.
		if (c.isArray()) {
			Object[] objs = (Object[]) x;
			ParBase[] parObjs = new ParBase[objs.length];
			for (int i = 0; i < parObjs.length; i++) {
				parObjs[i] = toSerialized(objs[i]);
			}
			return new ParSequence(parObjs);
		}
		if (x instanceof Collection<?>) return new ParSequence((Collection<?>)x);
		if (x instanceof Map<?, ?>) return new ParMap((Map<?, ?>)x);
		if (x instanceof Set<?>) {
			Set<?> set = (Set<?>) x;
			ParBase[] parObjs = new ParBase[set.size()];
			int i = 0;
			for (Object item : set) {
				parObjs[i++] = toSerialized(item);
			}
			return new ParSequence(parObjs);
		}
		if (x instanceof Date) return new ParLong(((Date)x).getTime());
		throw new ClassCastException("Unconvertible class: " + c.getName());
	}
	
	/** Builds a packet from the path, the operation and the serialized arguments. */
	public static ParSequence create(String[] path, 
			String operation, 
			Object... args)
	{
		return createA(path, operation, args);
	}
	
	/** Builds a packet from the path, the operation and the serialized arguments. */
	public static ParSequence createA(String[] path, 
			String operation, Object[] args)
	{
		// A null args array counts as none. No args gives [header], one gives [header, arg]
		// without wrapping, and more give [header, [args]]; e.g. create(p, "set", 5) yields [[p,
		// "set"], 5], while create(p, "set", 5, 6) yields [[p, "set"], [5, 6]].
		int len = args == null ? 0 : args.length;
		ParSequence header = ParSequence.newVA(new ParSequence(path), new ParString(operation));
		ParBase params = null; 
		if (len == 1) {
			params = toSerialized(args[0]);
		} else if (len > 0) {
			ParBase[] p = new ParBase[len];
			for (int i = 0; i < len; i++) {
				p[i] = toSerialized(args[i]);
			}
			params = new ParSequence(p);
		}
		if (params != null) 
			return ParSequence.newVA(header, params);
		return ParSequence.newVA(header);
	}

}
