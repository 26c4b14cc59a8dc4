/*
 * Keeps string pairs in a Hashtable and writes the whole table as record 1 of the store "hugo": an
 * int count, then each key and value as UTF strings. load replaces the table from that record.
 * commit writes it back, adding the record on the first save. Numbers are kept as decimal text.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/* A key/value store kept as one record of the record store "hugo". */
public final class RecordStore2 {
	private static Hashtable values = new Hashtable();
	private static boolean stored;

	// false when nothing was stored yet (first run)
	public static boolean load() {
		values = new Hashtable();
		try {
			RecordStore store = RecordStore.openRecordStore("hugo", true);
			// An exception part way through reading leaves stored set, with the pairs read so far
			// in the table.
			stored = store.getNumRecords() > 0;
			if (stored) {
				DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
				for (int n = in.readInt(); n > 0; n--) {
					values.put(in.readUTF(), in.readUTF());
				}
			}
			store.closeRecordStore();
		} catch (Exception e) {
		}
		return stored;
	}

	public static boolean hasRecords() {
		return stored;
	}

	public static void putString(String key, String value) {
		values.put(key, value);
	}

	public static void putInt(String key, int value) {
		values.put(key, String.valueOf(value));
	}

	public static String getString(String key) {
		return (String) values.get(key);
	}

	public static int getInt(String key) {
		// The key must be present: a missing key gives null, which parseInt rejects with a
		// NumberFormatException.
		return Integer.parseInt((String) values.get(key));
	}

	public static void commit() {
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			out.writeInt(values.size());
			for (Enumeration keys = values.keys(); keys.hasMoreElements();) {
				String key = (String) keys.nextElement();
				out.writeUTF(key);
				out.writeUTF((String) values.get(key));
			}
			byte[] data = bytes.toByteArray();
			RecordStore store = RecordStore.openRecordStore("hugo", true);
			try {
				if (store.getNumRecords() > 0) {
					store.setRecord(1, data, 0, data.length);
				} else {
					store.addRecord(data, 0, data.length);
				}
			} finally {
				store.closeRecordStore();
			}
			// Set only after the write succeeded, so hasRecords stays false after a failed first
			// save.
			stored = true;
		} catch (Exception e) {
		}
	}
}
