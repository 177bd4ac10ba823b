/*
 * Pairs a 32-bit key, with the group in the upper half and the line in the lower half, with a list
 * of Values, and reads, writes and copies both together.
 */
package jp.evdavio.jokei3trial.audio;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public final class Record {
	// キー：上位16bitにグループ、下位16bitに個別ID
	public static int pack(int group_id, int index_id) {
		// Masking keeps each part to 16 bits: pack(3, 0x10005) gives 0x30005, because the index's
		// bit above 16 is dropped.
		return (group_id & 0xFFFF) << 16 | (index_id & 0xFFFF);
	}

	int key;
	private final ArrayList items = new ArrayList();

	public int getKey() {
		return key;
	}

	public int getLine() {
		return key & 0xFFFF;
	}

	public void setGroup(int group) {
		key = (key & 0xFFFF) | ((group & 0xFFFF) << 16);
	}

	public void setLine(int line) {
		key = (key & ~0xFFFF) | (line & 0xFFFF);
	}

	public ArrayList getItems() {
		return items;
	}

	/**
	 * Reads the layout write produces: key, an int count, then that many Values, replacing any
	 * items already held.
	 */
	public void read(DataInputStream is) throws IOException {
		key = is.readInt();

		int num = is.readInt();
		items.clear();
		items.ensureCapacity(num);

		for (int i = 0; i < num; i++) {
			Value v = new Value();
			v.readFrom(is);
			items.add(v);
		}
	}

	public void write(DataOutputStream os) throws IOException {
		os.writeInt(key);
		os.writeInt(items.size());

		for (Iterator it = items.iterator(); it.hasNext();) {
			Value v = (Value)it.next();
			v.writeTo(os);
		}
	}

	/**
	 * Builds new Value objects through its constructor instead of sharing src's list.
	 */
	public void copyFrom(Record src) {
		key = src.key;
		items.clear();

		for (Iterator it = src.items.iterator(); it.hasNext();) {
			Value v = new Value((Value)it.next());
			items.add(v);
		}
	}
}
