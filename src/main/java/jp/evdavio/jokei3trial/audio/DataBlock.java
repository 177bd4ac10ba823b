/*
 * Holds a named block of data (two value lists plus byte, short and flag arrays), copies it from
 * another block, and stores it in or restores it from a file. load and save open buffered data
 * streams on a path and pass them to readFrom and writeTo, so those two must agree on field order.
 * On failure, both log the exception, show an error dialog and return false. allocate, copyFrom
 * and readFrom reuse an array whose length already matches and otherwise replace it, rewrapping
 * buffer each time flags is replaced.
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
import java.nio.ByteBuffer;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;

/**
 * buffer always wraps the current flags array and must be rewrapped whenever flags is replaced.
 */
public final class DataBlock {
	public final ValueList primary = new ValueList();
	/**
	 * allocate never resizes secondary; only copyFrom and readFrom change its size.
	 */
	public final ValueList secondary = new ValueList(52);
	public String name;

	public byte[] bytes;
	public short[] shorts;
	public byte[] flags;
	public ByteBuffer buffer;

	/**
	 * Starting with zero-length arrays rather than nulls lets copyFrom and readFrom compare
	 * lengths straight away.
	 */
	public DataBlock() {
		name = "";
		allocate(0, 0, 0, 0);
	}

	/**
	 * Each array is replaced with a zero-filled one of the given size, even if its size is
	 * unchanged; secondary and name are left as they are.
	 */
	public void allocate(int bytes_size, int shorts_size, int flags_size,
			int primary_size) {
		this.bytes = new byte[bytes_size];
		this.shorts = new short[shorts_size];
		this.flags = new byte[flags_size];
		this.primary.resize(primary_size);
		// Wrapping after the flags array is created keeps buffer viewing that exact array.
		this.buffer = ByteBuffer.wrap(flags);
	}

	/**
	 * When lengths match, an array is overwritten in place, so anyone holding the public array
	 * sees the new contents. When they differ, rhs's array is cloned. For example, copying a block
	 * with 8 flags into one with 4 clones the 8-byte array and rewraps buffer.
	 */
	public void copyFrom(DataBlock rhs) {
		// バイトデータのコピー
		int bytes_size = rhs.bytes.length;
		if (this.bytes.length != bytes_size)
			this.bytes = rhs.bytes.clone();
		else
			System.arraycopy(rhs.bytes, 0, this.bytes, 0, bytes_size);

		// ショートデータのコピー
		int shorts_size = rhs.shorts.length;
		if (this.shorts.length != shorts_size)
			this.shorts = rhs.shorts.clone();
		else
			System.arraycopy(rhs.shorts, 0, this.shorts, 0, shorts_size);

		// フラグデータのコピー
		int flags_size = rhs.flags.length;
		if (this.flags.length != flags_size) {
			this.flags = rhs.flags.clone();
			// The new flags array needs a new wrapper, or buffer would still view the old one.
			this.buffer = ByteBuffer.wrap(this.flags);
		} else {
			System.arraycopy(rhs.flags, 0, this.flags, 0, flags_size);
		}

		// プライマリのコピー
		int primary_size = rhs.primary.size();
		if (this.primary.size() != primary_size)
			this.primary.resize(primary_size);
		this.primary.copyRange(0, primary_size, rhs.primary, 0);

		// セカンドのコピー
		int secondary_size = rhs.secondary.size();
		if (this.secondary.size() != secondary_size)
			this.secondary.resize(secondary_size);
		this.secondary.copyRange(0, secondary_size, rhs.secondary, 0);

		// 名前のコピー
		this.name = rhs.name;
	}

	/**
	 * The field order must match writeTo: name, secondary, bytes, shorts, primary, flags.
	 */
	private void readFrom(DataInputStream is) throws IOException {
		// readUTF reads the two-byte length prefix and modified UTF-8 that writeUTF produces.
		this.name = is.readUTF();

		this.secondary.readFrom(is);

		// バイトデータを読み込み
		int nbyte = is.readInt();
		// Each array is stored as an int count followed by its elements; a new array is made only
		// when the count differs.
		if (this.bytes.length != nbyte)
			this.bytes = new byte[nbyte];
		is.readFully(this.bytes);

		// ショートデータを読み込み
		int nshort = is.readInt();
		if (this.shorts.length != nshort)
			this.shorts = new short[nshort];
		// Each short is read as two big-endian bytes, matching writeShort in writeTo.
		for (int i = 0; i < nshort; i++)
			shorts[i] = is.readShort();

		this.primary.readFrom(is);

		// フラグデータを読み込み
		int nflag = is.readInt();
		// When the count matches, buffer keeps wrapping the same array and readFully refills it in
		// place.
		if (this.flags.length != nflag) {
			this.flags = new byte[nflag];
			this.buffer = ByteBuffer.wrap(this.flags);
		}
		// readFully throws EOFException if the stream ends early, and fields read before that
		// point stay replaced.
		is.readFully(this.flags);
	}

	private void writeTo(DataOutputStream os) throws IOException {
		os.writeUTF(name);

		secondary.writeTo(os);

		// バイトデータを書き込み
		os.writeInt(bytes.length);
		os.write(bytes);

		// ショートデータを書き込み
		os.writeInt(shorts.length);

		for (int i = 0; i < shorts.length; i++)
			os.writeShort(shorts[i]);

		primary.writeTo(os);

		// フラグデータを書き込み
		os.writeInt(flags.length);
		os.write(flags);
	}

	/**
	 * Returns true only when every field was read; after an exception the block may hold partly
	 * loaded data.
	 */
	public boolean load(String filename) {
		DataInputStream is = null;

		try {
			is = new DataInputStream(
					new BufferedInputStream(new FileInputStream(filename)));
			readFrom(is);
			return true;
		} catch (Exception e) {
			AppLogger.logThrowable(e);
			DialogUtil.showError("%s%n%s%n%s", filename, e, "\u30d5\u30a1\u30a4\u30eb\u306e\u8aad\u307f\u8fbc\u307f\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
		} finally {
			// Errors from close are ignored so they cannot replace the result already chosen.
			if (is != null)
				try { is.close(); } catch (IOException e) {}
		}

		return false;
	}

	/**
	 * Missing parent directories are created first; mkdirs' result is not checked, so a failure
	 * there shows up when FileOutputStream opens the file.
	 */
	public boolean save(String filename) {
		DataOutputStream os = null;

		try {
			File file = new File(filename);
			File dir = file.getParentFile();
			if (dir != null && !dir.exists()) {
				dir.mkdirs();
			}

			os = new DataOutputStream(
					new BufferedOutputStream(new FileOutputStream(file)));
			writeTo(os);
			// Closed here, so a failed final flush is reported as a failure.
			os.close();
			return true;
		} catch (Exception e) {
			AppLogger.logThrowable(e);
			DialogUtil.showError("%s%n%s", filename, "\u30d5\u30a1\u30a4\u30eb\u306e\u4fdd\u5b58\u306b\u5931\u6557\u3057\u307e\u3057\u305f");
		} finally {
			// Mainly for the case where writeTo threw, so the file handle is still released; close
			// errors are ignored.
			if (os != null)
				try { os.close(); } catch (IOException e) {}
		}

		return false;
	}
}
