/*
 * Reads named files either from one packed archive or, in direct mode, from separate files on
 * disk. open must run first, because it sets the path, the mode and the slot. Outside direct mode,
 * open also loads the archive's entry table into a map keyed by stored name bytes, and findEntry
 * turns a requested name into that stored form for lookup. readFile loads the packed bytes into
 * the engine's shared buffer and expands them there. It returns that shared buffer through
 * readShared, or a private copy through read. getFileInfo reports where a file's data lies without
 * reading it.
 */
package jp.evdavio.jokei3trial.common;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.HashMap;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.ScriptException;

public final class Archive {

    public Archive() {
        entries = new HashMap();
    }

    /**
     * 名前からファイルを読み取ってバイト列を生成する
     * 
     * @param filename ファイル名
     * @param isShared GameEngine の共有バッファーを使用する場合
     * @return filenameが存在したときその中身を表す0~fileSize-1のバイト列を返す.
     */
    private final ByteBuffer readFile(String filename, boolean isShared) {
        // In shared mode a direct-mode read goes into the engine's buffer; otherwise
        // FileSegmentReader allocates a buffer sized to the file.
        ByteBuffer preallocatedBuffer = null;
        if (isShared) {
            preallocatedBuffer = GameEngine.getInstance().getBuffer();
            preallocatedBuffer.clear();
        }
        try {
            ByteBuffer bytebuf;
            if (directMode) {
                // isOnDisk may download the file first; a false result makes this read return
                // null.
                if (!isOnDisk(filename)) {
                    bytebuf = null;
                } else {
                    bytebuf = FileSegmentReader.readRange(GameSettings.rootFilePath(AppUtils.hashIfEnabled(filename), new Object[0]), 0, -1, preallocatedBuffer);
                }
                if (bytebuf != null) {
                    // Removes the file's framing: a header of 4 plus name length in front and 4
                    // bytes at the end, so a 10-character name leaves bytes 14 to limit - 4.
                    bytebuf.flip();
                    bytebuf.position(4 + filename.length());
                    bytebuf.limit(bytebuf.limit() - 4);
                }                
            } else {
                ArchiveEntry entry = findEntry(filename);
                if (entry == null) {
                    throw new FileNotFoundException("not contain in archive");
                }
                int decodedSize = entry.decodedSize;
                int fileSize = entry.packedSize;
                long offset = entry.offset;
                // 圧縮データを共有バッファーの decodedSize 以降に読み込み、先頭へ展開する
                bytebuf = GameEngine.getInstance().getBuffer();
                bytebuf.clear();
                // Output will fill [0, decodedSize) and packed input sits at [decodedSize,
                // decodedSize + packedSize); decodedSize 1000 and packedSize 400 put the input at
                // 1000 to 1399.
                bytebuf.limit(decodedSize + fileSize);
                
                bytebuf.position(decodedSize);
                FileSegmentReader.readRange(file, offset, fileSize, bytebuf);
                bytebuf.position(decodedSize);
                // After expansion the buffer is narrowed to exactly [0, decodedSize).
                LzDecode.decode(bytebuf, decodedSize, fileSize, decodedSize);
                bytebuf.rewind();
                bytebuf.limit(decodedSize);
                // A non-shared read copies the output, because the next read clears and refills
                // the engine buffer.
                if (!isShared) {
                    ByteBuffer result = ByteBuffer.allocate(decodedSize);
                    result.put(bytebuf);
                    result.rewind();
                    return result;
                }
            }
            
            return bytebuf;
        } catch (Exception e) {
            // Errors are reported only after open has been called; in every case null is returned.
            if (opened) {
                AppLogger.logThrowable(e);
                DialogUtil.showInfo("AI6Arc#readFile%n%s%n%s", filename, e);
            }
        }
        return null;
    }

    private final ArchiveEntry findEntry(String filename) {
        // Names match case-insensitively: they are uppercased, encoded as Shift_JIS, and byte j is
        // raised by length + 1 - j, so a 3-byte name adds 4, 3 and 2.
        byte ent_name[] = ShiftJisCodec.encodeString(filename.toUpperCase());
        final int fnamelen = ent_name.length;
        for (int j = 0; j < fnamelen; j++) {
            ent_name[j] = (byte) (ent_name[j] + (fnamelen + 1 - j));
        }
        return (ArchiveEntry) entries.get(new ByteArrayKey(ent_name));
    }

    private boolean isOnDisk(String filename) {
        // A local file counts as present; with streaming download disabled the file is also
        // assumed present; otherwise the download for this slot decides.
        if (AppUtils.fileExists(AppUtils.buildPath(AppUtils.hashIfEnabled(filename), false))) {
            return true;
        }
        if(!GameSettings.streamDataDownload.isEnabled()) return true;
        return GameEngine.getInstance().getStream().download(filename, this.slot);
    }

    /**
     * 名前からファイルを読み取ってバイト列を生成する
     * 
     * @param filename ファイル名
     * @return filenameが存在したときその中身を表す0~fileSize-1のバイト列を返す.
     */
    public final ByteBuffer read(String filename) {
        return readFile(filename, false);
    }

    /**
     * 指定された名前のファイルが存在するときそのファイル情報を実装したArchiveFileInfoを返す。
     *
     * @param filename ファイル名
     * @param checkAssets true のとき先に isOnDisk を呼び出す
     * @return 指定されたファイルが存在するときそのファイル情報を表すArchiveFileInfoを返す。見つからないときはnullを返す。
     */
    public final ArchiveFileInfo getFileInfo(String filename, boolean checkAssets) {
        if (directMode) {
            if (checkAssets) {
                // Called only to trigger a possible download; the result is ignored and existence
                // is checked below.
                isOnDisk(filename);
            }
            final String absolutePath = GameSettings.rootFilePath(AppUtils.hashIfEnabled(filename), new Object[0]);
            final File file = new File(absolutePath);
            if (file.exists()) {
                // Data lies after the header of 4 plus name length and before a 4-byte trailer; -1
                // is passed as the decoded size.
                return new ArchiveFileInfo(absolutePath, 4 + filename.length(), file.length() - 4 - (4 + filename.length()), -1);
            }
            return null;
        }
        ArchiveEntry entry = findEntry(filename);
        if (entry == null)
            return null;
        else
            return new ArchiveFileInfo(file, entry.offset, entry.packedSize, entry.decodedSize);
    }

    /**
     * エントリの情報を記録したハッシュテーブルをクリアーする。
     */    
    public final void clear() {
        entries.clear();
    }

    /**
     * 指定されたパスからアーカイブを開く。
     * 
     * @param path アーカイブファイルのパス
     * @param isEncrypted 保持しておくフラグ
     * @param directMode ダイレクトモード
     * @param slot スロット番号
     * @throws IOException，ScriptException
     */
    public final void open(String path, boolean isEncrypted, boolean directMode, int slot) throws IOException, ScriptException {
        int headerSize;
        DataInputStream inDataStream;
        inDataStream = null;
        String normalizedPath = AppUtils.hashIfEnabled(path);
        this.path = path;
        file = GameSettings.rootFilePath(normalizedPath, new Object[0]);
        compressed = isEncrypted;
        opened = true;
        this.slot = slot;
        this.directMode = directMode;
        if (!directMode) {
            long start = System.currentTimeMillis();
            try {
                // The archive starts with a header of 4 bytes plus the path's length, which is
                // skipped before the entry count.
                headerSize = path.length() + 4;
                inDataStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
                inDataStream.skip(headerSize);
                final int uiBuf = inDataStream.readInt();
                // エンディアン変更
                final int ent_count = uiBuf >>> 24 & 0xFF | ((uiBuf & 0xFF) << 24 | (uiBuf & 0xFF00) << 8 | (uiBuf & 0xFF0000) >>> 8 );
                for (int i = 0; i < ent_count; i++) {
                    // Each entry is 64 bytes: a 52-byte name field, then decoded size, packed size
                    // and data offset.
                    final byte ent_namelen = inDataStream.readByte(); // 52バイト固定のうち先頭1Bがエントリ名の長さ
                    final byte nEntName[] = new byte[ent_namelen];

                    inDataStream.readFully(nEntName);
                    inDataStream.skipBytes(52 - 1 - ent_namelen);
                    final int uncompressed_filesize = inDataStream.readInt(); // 52~55B
                    final int compressed_filesize   = inDataStream.readInt(); // 56~59B
                    // Stored offsets are counted from the end of the path header, so headerSize is
                    // added to make them file positions.
                    final int offset_narcdata       = inDataStream.readInt() + headerSize; // 60~63B
                    final ArchiveEntry entry = new ArchiveEntry(uncompressed_filesize, compressed_filesize, offset_narcdata);
                    final ByteArrayKey key = new ByteArrayKey(nEntName);
                    // Keys are the raw stored name bytes; a duplicate name replaces the earlier
                    // entry.
                    entries.put(key, entry);
                }
                inDataStream.close();
            } catch (Exception ex) {
                AppLogger.logThrowable(ex);
                DialogUtil.showError("%s%n%s%n%s", "ArcFile#open", "failed to open archive", path);
                // The failure is logged, shown in a dialog and raised again as ScriptException.
                throw new ScriptException("\u30a2\u30fc\u30ab\u30a4\u30d6\u306e\u5c55\u958b\u306b\u5931\u6557\u3057\u307e\u3057\u305f\u3002");
            } finally {
                if (inDataStream != null) {
                    inDataStream.close();
                }
            }
        }
    }

    /**
     * 名前からファイルを読み取ってバイト列を生成する
     * 
     * @param filename ファイル名
     * @return filenameが存在したときその中身を表す0~fileSize-1のバイト列を返す.
     */
    public final ByteBuffer readShared(String filename) {
        return readFile(filename, true);
    }

    private boolean directMode;
    private final HashMap entries;
    private String file;
    private boolean compressed;
    private boolean opened;
    private String path;
    private int slot;
}
