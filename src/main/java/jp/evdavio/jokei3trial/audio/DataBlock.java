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
 * buffer always wraps the current pixels array and must be rewrapped whenever pixels is replaced.
 */
public final class DataBlock {
	public final ValueList primary = new ValueList();
	public final ValueList secondary = new ValueList(52);
	public String name;

	public byte[] bytes;
	public short[] shorts;
	public byte[] pixels;
	public ByteBuffer buffer;

	public DataBlock() {
		name = "";
		allocate(0, 0, 0, 0);
	}

	public void allocate(int bytes_size, int shorts_size, int pixels_size,
			int primary_size) {
		this.bytes = new byte[bytes_size];
		this.shorts = new short[shorts_size];
		this.pixels = new byte[pixels_size];
		this.primary.resize(primary_size);
		// Wrapping after the pixels array is created keeps buffer viewing that exact array.
		this.buffer = ByteBuffer.wrap(pixels);
	}

	public void copyFrom(DataBlock rhs) {
		// バイトデータのコピー
		int bytes_size = rhs.bytes.length;
		// An array is reallocated only when the lengths differ. Otherwise the data is copied in
		// place, so existing references to the array stay valid.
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

		// ピクセルデータのコピー
		int pixels_size = rhs.pixels.length;
		if (this.pixels.length != pixels_size) {
			this.pixels = rhs.pixels.clone();
			// The new pixels array needs a new wrapper, or buffer would still view the old one.
			this.buffer = ByteBuffer.wrap(this.pixels);
		} else {
			System.arraycopy(rhs.pixels, 0, this.pixels, 0, pixels_size);
		}

		// プライマリのコピー
		int primary_size = rhs.primary.size();
		if (this.primary.size() != primary_size)
			this.primary.resize(primary_size);
		// The resize above ensures copyRange has room for all primary_size entries.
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
	 * The field order must match writeTo: name, secondary, bytes, shorts, primary, pixels.
	 */
	private void readFrom(DataInputStream is) throws IOException {
		this.name = is.readUTF();

		this.secondary.readFrom(is);

		// バイトデータを読み込み
		int nbyte = is.readInt();
		if (this.bytes.length != nbyte)
			this.bytes = new byte[nbyte];
		is.readFully(this.bytes);

		// ショートデータを読み込み
		int nshort = is.readInt();
		if (this.shorts.length != nshort)
			this.shorts = new short[nshort];
		for (int i = 0; i < nshort; i++)
			shorts[i] = is.readShort();

		this.primary.readFrom(is);

		// ピクセルデータを読み込み
		int npixel = is.readInt();
		// The arrays read before this point may already be replaced if a later read fails.
		if (this.pixels.length != npixel) {
			this.pixels = new byte[npixel];
			this.buffer = ByteBuffer.wrap(this.pixels);
		}
		is.readFully(this.pixels);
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

		// ピクセルデータを書き込み
		os.writeInt(pixels.length);
		os.write(pixels);
	}

	/**
	 * On any failure this logs, shows a dialog and returns false. Fields may then be partly
	 * overwritten.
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
			if (is != null)
				try { is.close(); } catch (IOException e) {}
		}

		return false;
	}

	/**
	 * Missing parent directories are created first. On failure this logs, shows a dialog and
	 * returns false.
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
			if (os != null)
				try { os.close(); } catch (IOException e) {}
		}

		return false;
	}
}
