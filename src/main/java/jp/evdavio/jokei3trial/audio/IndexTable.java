/*
 * Keeps Records in ascending key order, so find, remove, removeRange and findRange scan from the
 * front and stop at the first larger key. load reads an int count and that many records, then
 * sorts them with RecordKeyComparator; save writes the same count-then-records layout. insert
 * keeps the order by placing a new record before the first larger key. Failures in load and save
 * are logged and shown in a dialog, not thrown.
 */
package jp.evdavio.jokei3trial.audio;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;

public final class IndexTable {
	private final ArrayList entries = new ArrayList();

	public IndexTable() {
	}

	/**
	 * Relies on the sort order. For example, with keys 0x10001 and 0x10003, a search for 0x10002
	 * reaches 0x10003, breaks and returns null.
	 */
	public Record find(int group, int id) {
		int key = Record.pack(group, id);

		for (int i = 0; i < entries.size(); i++) {
			Record r = (Record)entries.get(i);

			if (r.getKey() < key)
				continue;

			if (r.getKey() == key)
				return r;

			break;
		}

		return null;
	}

	public void save(String filename) {
		DataOutputStream os = null;

		try {
			File file = new File(filename);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}

			os = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
			os.writeInt(entries.size());

			for (Iterator it = entries.iterator(); it.hasNext();) {
				Record r = (Record)it.next();
				r.write(os);
			}
			os.close();
		} catch (Exception e) {
			AppLogger.logThrowable(e);
			DialogUtil.showInfo(String.format("%s%n%s", new Object[] {
					filename, "\u30d5\u30a1\u30a4\u30eb\u306e\u4fdd\u5b58\u306b\u5931\u6557\u3057\u307e\u3057\u305f" } ));
		} finally {
			if (os != null) {
				try { os.close(); } catch (IOException e) {}
			}
		}
	}

	public void load(String filename) {
		DataInputStream is = null;

		try {
			// Clearing before opening means a failed load leaves the table empty or holding the
			// records read so far, unsorted.
			entries.clear();
			is = new DataInputStream(new BufferedInputStream(new FileInputStream(filename)));
			int num = is.readInt();
			entries.ensureCapacity(num);

			// レコードを読み込み
			for (int i = 0; i < num; i++) {
				Record r = new Record();
				r.read(is);
				entries.add(r);
			}

			// レコードを整列
			Collections.sort(entries, new RecordKeyComparator());
		} catch (Exception e) {
			AppLogger.logThrowable(e);
			DialogUtil.showInfo(String.format("%s%n%s", new Object[] {
					filename, "\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f" } ));
		} finally {
			if (is != null) {
				try { is.close(); } catch (IOException e) {}
			}
		}
	}

	/**
	 * i is not advanced after a removal because the next entry shifts into position i, so every
	 * record with this key is removed.
	 */
	public void remove(int group, int id) {
		int key = Record.pack(group, id);

		int i = 0;
		while (i < entries.size()) {
			Record r = (Record)entries.get(i);

			if (r.getKey() < key) {
				i++;
				continue;
			}

			if (r.getKey() != key)
				break;

			entries.remove(i);
		}
	}

	/**
	 * Covers keys from group<<16 up to but not including (group+1)<<16; for group 2 that is
	 * 0x20000 through 0x2FFFF.
	 */
	public void removeRange(int group) {
		int key = group << 16;
		int key_end = (group+1) << 16;

		int i = 0;
		while (i < entries.size()) {
			Record r = (Record)entries.get(i);

			if (r.getKey() < key) {
				i++;
				continue;
			}

			if (r.getKey() >= key_end)
				break;

			entries.remove(i);
		}
	}

	/**
	 * At 29 or more entries, shows a dialog and drops the record, even when its key is already
	 * present. A new key stores this very object; an existing key copies its contents into the
	 * stored record.
	 */
	public void insert(Record record) {
		int size = entries.size();

		if (size >= 29)
		{
			DialogUtil.showInfo("\u30bb\u30fc\u30d6\u30b5\u30a4\u30ba\u3092\u8d85\u3048\u3066\u4fdd\u5b58\u3057\u3088\u3046\u3068\u3057\u3066\u3044\u307e\u3059\u3002");
			return;
		}

		int key = record.getKey();
		for (int i = 0; i < size; i++) {
			Record r = (Record)entries.get(i);
			int r_key = r.getKey();

			if (r_key == key) {
				r.copyFrom(record);
				return;
			}

			if (r_key > key) {
				entries.add(i, record);
				return;
			}
		}

		entries.add(record);
	}

	public void clear() {
		entries.clear();
	}

	/**
	 * Each record is copied into a new Record, and src's order is kept, so the table stays sorted.
	 */
	public void copyFrom(IndexTable src) {
		ArrayList src_entries = src.entries;
		entries.clear();

		for (int i = 0; i < src_entries.size(); i++) {
			Record r = new Record();
			r.copyFrom((Record)src_entries.get(i));
			entries.add(r);
		}
	}

	/**
	 * Returns the stored Record objects themselves, in key order; changing their keys through this
	 * list can break the table's order.
	 */
	public ArrayList findRange(int group) {
		ArrayList result = new ArrayList();
		int key = group << 16;
		int key_end = (group+1) << 16;

		for (Iterator it = entries.iterator(); it.hasNext();) {
			Record r = (Record)it.next();
			int r_key = r.getKey();

			if (r_key < key)
				continue;

			if (r_key >= key_end)
				break;

			result.add(r);
		}

		return result;
	}
}
