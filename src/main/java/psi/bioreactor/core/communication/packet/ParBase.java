/*
 * Base of the typed packet value tree: each value writes a one-byte type id and then its body, and
 * deserializeObj reads the type byte back to choose the subclass. Decoding can resume. An instance
 * that finds too few bytes stores in expected how many it needs and returns, so the caller can
 * call deserialize again on the same instance once more data arrives. Typed getters cast getValue,
 * and static helpers save and load a tree as raw or zipped bytes.
 */
package psi.bioreactor.core.communication.packet;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import psi.bioreactor.core.communication.message.MessageException;

public abstract class ParBase {
	public static final int TYPE_NULL = 0x00;
	public static final int TYPE_BOOL = 0x01;
	public static final int TYPE_INT = 0x02;
	public static final int TYPE_LONG = 0x03;
	public static final int TYPE_DOUBLE = 0x04;
	public static final int TYPE_STRING = 0x05;
	public static final int TYPE_SEQUENCE = 0x07;
	public static final int TYPE_MAP = 0x08;

	protected final int typeId;
	/**
	 * Bytes still needed before deserialize can go on; 0 means complete. It starts at 1, so a new
	 * instance reports not deserialized.
	 */
	protected int expected = 1;

	public ParBase(int typeId) {
		this.typeId = typeId;
	}

	public abstract String toString();
	public abstract String toString(String pad);
	public abstract Object getValue();
	public int length() { return 1; }
	public boolean isDeserialized() { return expected == 0; }
	public int getExpected() { return expected; }
	/**
	 * Valid only on a ParMap; any other type throws ClassCastException.
	 */
	public ParBase get(String key) { return ((ParMap)this).get(key); };

	public boolean isNumber() {
		return typeId == TYPE_DOUBLE || 
				typeId == TYPE_INT || 
				typeId == TYPE_LONG;
	}
	public Boolean getBool() {
		return (Boolean)getValue();
	}
	public Number getNumber() {
		return (Number)getValue();
	}
	public short getShort() {
		return getNumber().shortValue();
	}
	public int getInt() {
		return getNumber().intValue();
	}
	public long getLong() {
		return getNumber().longValue();
	}
	public double getDouble() {
		// A null value, as held by ParNull, reads as NaN instead of throwing.
		if (getValue() == null) return Double.NaN;
		return getNumber().doubleValue();
	}
	public String getString() {
		return (String)getValue();
	}
	public ParBase[] getArray() {
		return (ParBase[])getValue();
	}
	public ParBase getItem(int idx) {
		ParBase[] arr = (ParBase[])getValue();
		// An index at or past the end gives null instead of an exception.
		if (arr != null && idx < arr.length) {
			return arr[idx];
		}
		return null;
	}
	public Set<String> getKeys() {
		if (isNull()) return null;
		return ((ParMap)this).getKeys();
	}
	public boolean isNull() { return this == ParNull.NULL; }
	
	abstract public void deserialize(ByteBuffer bb)	throws MessageException;

	
	/**
	 * Reads one type byte, creates an empty instance of that type and lets it read its body. The
	 * result may be only partly read (getExpected above 0), and the caller then passes more data
	 * to its deserialize. An empty buffer returns null and consumes nothing; an unknown type byte
	 * throws IllegalArgumentException.
	 */
	public static ParBase deserializeObj(ByteBuffer bb) throws MessageException {
		if (bb.remaining() < 1) return null;
		int newTypeId = bb.get();
		ParBase obj;
		switch (newTypeId) {
		case TYPE_NULL: 
			obj = ParNull.NULL; break;
			
		case TYPE_BOOL: 
			obj = new ParBool(false); break;
			
		case TYPE_INT: 
			obj = new ParInt(0); break;
			
		case TYPE_LONG: 
			obj = new ParLong(0); break;
			
		case TYPE_DOUBLE: 
			obj = new ParDouble(0); break;
			
		case TYPE_STRING: 
			obj = new ParString((String)null); break;
			
		case TYPE_SEQUENCE: 
			obj = new ParSequence(); break;
			
		case TYPE_MAP: 
			obj = new ParMap(); break;
			
		default:
			throw new IllegalArgumentException("Invalid obj type: " + newTypeId);
		}
		obj.deserialize(bb);
		return obj;
	}
	

	public void serialize(ByteBuffer bb) {
		bb.put((byte)typeId);
	}

	public boolean isType(int typeIdPar) {
		return typeId == typeIdPar;
	}
	
	public void saveToZipFile(String fileName) throws IOException {
		saveToZipFile(new File(fileName));
	}
	
	public void saveToZipFile(File f) throws IOException {
		// The buffer is sized exactly to length(), so each subclass's length must equal the bytes
		// its serialize writes, or the put overflows.
		int len = length();
		ByteBuffer bb = ByteBuffer.allocate(len);
		serialize(bb);
		// flip sets position 0 and limit to the written size, which saveToStream uses as offset
		// and count into the backing array.
		bb.flip();
		try (OutputStream fos = new FileOutputStream(f)) {
			saveZipToStream(bb, fos);
		} catch (IOException e) {
			throw e;
		}
	}
	
	public static ParBase loadZipFromFile(String fileName) throws IOException, MessageException {
		File f = new File(fileName);
		return loadZipFromFile(f);
	}
	
	public static ParBase loadZipFromFile(File f) throws IOException, MessageException {
		if (!f.exists()) {
			throw new FileNotFoundException(f.getAbsolutePath());
		}
		long len = f.length();
		// Files longer than Integer.MAX_VALUE bytes are refused before they are opened.
		if (len > Integer.MAX_VALUE) {
			throw new IOException("File too long: " + f.getAbsolutePath());
		}
		try (InputStream is = new FileInputStream(f)) {
			return loadZipFromStream(is);
		} catch (IOException e) {
			throw e;
		}
	}

	private static void saveToStream(ByteBuffer bb, OutputStream os) throws IOException {
		os.write(bb.array(), bb.position(), bb.limit());
	}
	
	public static void saveZipToStream(ByteBuffer bb, OutputStream os) throws IOException {
		try (ZipOutputStream zos = new ZipOutputStream(os)) {
			// The data goes into one entry named "data"; loading reads only the first entry.
			ZipEntry entry = new ZipEntry("data");
			zos.putNextEntry(entry);
			saveToStream(bb, zos);
			zos.closeEntry();
		} catch (IOException e) {
			throw e;
		}
	}


	/**
	 * Reads the stream to its end into memory and decodes one value from the start. Bytes after
	 * that value are ignored, and empty input yields null.
	 */
	public static ParBase loadFromStream(InputStream is) throws IOException, MessageException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream(10000);
	    byte[] arr = new byte[1024];
	    int r = 0;
	    while ((r = is.read(arr)) > 0) {
	    	baos.write(arr, 0, r);
	    }
	    byte[] ba = baos.toByteArray();
	    ByteBuffer bb = ByteBuffer.wrap(ba);
	    return deserializeObj(bb);
	}
	
	public static ParBase loadZipFromStream(InputStream is) throws IOException, ZipException, MessageException {
		try (BufferedInputStream bis = new BufferedInputStream(is)) {
			// The mark lets the stream rewind to its start when no zip entry is found, so plain
			// unzipped packet bytes load too; the 1000-byte mark limit bounds how much the zip
			// probe may consume before the rewind.
			bis.mark(1000);
			try (ZipInputStream zis = new ZipInputStream(bis)) {
				ParBase o = null;
				ZipEntry entry = zis.getNextEntry();
				if (entry == null) {
					// not a zip stream - read the raw data
					bis.reset();
					o = loadFromStream(bis);
				} else {
					long len = entry.getSize();
					if (len > Integer.MAX_VALUE) {
						throw new IllegalArgumentException("Zip entry too long: " + len);
					}
					o = loadFromStream(zis);
					zis.closeEntry();
				}
				return o;
			}
		} catch (IOException e) {
			throw e;
		}
	}
	
	/**
	 * Converts a packet tree into plain Java values, recursively: null and ParNull give null,
	 * scalars their boxed value, sequences an Object array and maps a HashMap. Map key order is
	 * lost, and other types come back unchanged.
	 */
	public static Object unwrap(ParBase o) {
		if (o == null || o.isNull()) return null;
		if (o.isNumber() || o.isType(TYPE_BOOL) || o.isType(TYPE_STRING)) {
			return o.getValue();
		} else if (o.isType(TYPE_SEQUENCE)) {
			ParBase[] items = o.getArray();
			Object[] ret = new Object[items.length];
			for (int i = 0; i < items.length; i++) {
				ret[i] = unwrap(items[i]);
			}
			return ret;
		} else if (o.isType(TYPE_MAP)) {
			Map<String, Object> map = new HashMap<String, Object>();
			for (String key : o.getKeys()) {
				map.put(key, unwrap(o.get(key)));
			}
			return map;
		}
		return o;
	}
}
