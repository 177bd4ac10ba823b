/*
 * Shared script dispatcher for music-track commands. execute reads a mode and its arguments and
 * turns them into operations on the PendingStore returned by the subclass's getTrack. Subclasses
 * supply track creation, the per-track enable flag and volume. Playing, stopping, fading,
 * deferring and later applying a file, the queries and looping are all built here on those. Track
 * numbers reach getTrack unchecked, so an unknown number is handled however the subclass's lookup
 * handles it.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.UnsupportedValueException;
import jp.evdavio.jokei3trial.audio.BaseCommand;
import jp.evdavio.jokei3trial.audio.PendingStore;

/**
 * 音楽制御commandの共通ベースクラス。
 * トラックの初期化・再生制御の共通処理を提供する。
 */
public abstract class MusicCommandBase extends BaseCommand {

    @Override
    public final void execute() throws UnsupportedValueException {
        int mode = currentValue().getNumber();

        switch (mode) {
        case 0:
            // Mode 0 has the subclass create count tracks; the other modes look tracks up by
            // number.
            createTracks(currentValue().getNumber());
            break;

        case 1:
            // Java evaluates arguments left to right, so the script supplies the file name before
            // the track number.
            playTrack(currentValue().getText(), currentValue().getNumber());
            break;

        case 2:
            stopTrack(currentValue().getNumber());
            break;

        case 3: {
            // Modes 3 and 4 read the fade length before the track number; mode 9 reads the track
            // first and then the flag.
            int fadeFrames = currentValue().getNumber();
            int trackNum = currentValue().getNumber();
            PendingStore track = getTrack(trackNum);
            track.fadeOut(fadeFrames);
            break;
        }

        case 4: { // フェード
            int fadeFrames = currentValue().getNumber();
            int trackNum = currentValue().getNumber();
            // The second argument selects the track and is also what isEnabled and getVolume
            // receive.
            PendingStore track = getTrack(trackNum);
            // When hasPending reports true, pending content is applied. If playing is allowed,
            // the fade target volume is set first; the fade-in below starts from 0.
            if (track.hasPending()) {
                if (isEnabled(trackNum)) {
                    track.setMaxVolume(getVolume(trackNum));
                }
                track.applyPending();
            }
            if (isEnabled(trackNum)) {
                track.fadeIn(fadeFrames);
            } else {
                // For MusicCommand with music disabled, isEnabled is false: a pending file is
                // applied without setting its volume first, no fade-in runs, and only the volume
                // is set here.
                track.setMaxVolume(getVolume(trackNum));
            }
            break;
        }

        case 5:
            // Mode 5 only stores the name; mode 6, or mode 4 when hasPending is true, applies it
            // later.
            deferTrack(currentValue().getText(), currentValue().getNumber());
            break;

        case 6:
            playPending(currentValue().getNumber());
            break;

        case 7: {
            int trackNum = currentValue().getNumber();
            writeBool(isTrackActive(trackNum));
            break;
        }

        case 8: {
            int trackNum = currentValue().getNumber();
            writeBool(hasPending(trackNum));
            break;
        }

        case 9: {
            int trackNum = currentValue().getNumber();
            int looping = currentValue().getNumber();
            PendingStore track = getTrack(trackNum);
            // Any non-zero flag turns looping on, e.g. 1 or -1; only 0 turns it off.
            track.setLooping(0 != looping);
            break;
        }

        default:
            throw new UnsupportedValueException("FuncMusicBase", mode);
        }
    }

    /** トラックを初期化する。 */
    public abstract void createTracks(int count);

    /** 指定トラックに音量を設定してファイルを読み込む。 */
    public final void playTrack(String file, int track) {
        PendingStore store = getTrack(track);
        // Unlike mode 4, this sets the volume whether or not isEnabled allows playing.
        store.setMaxVolume(getVolume(track));
        store.playEntry(file);
    }

    /** 指定トラックで後から再生するファイル名を保留する。 */
    public void deferTrack(String name, int track) {
        getTrack(track).defer(name);
    }

    /** トラック0の保留中のファイル名を取得する。 */
    public final String getPendingName() {
        // This always uses track 0, whatever number of tracks exists.
        return getTrack(0).getPendingName();
    }

    /** 指定トラックが再生可能かどうか判定する。 */
    public abstract boolean isEnabled(int track);

    /** 指定トラックの音量を取得する。 */
    public abstract float getVolume(int track);

    /** トラック0の保留内容をクリアする。 */
    public final void clearPending() {
        // Like getPendingName, this acts only on track 0.
        getTrack(0).clearPending();
    }

    /** 指定トラック番号のトラックを取得する。 */
    protected abstract PendingStore getTrack(int track);

    /** 指定トラックの内容を破棄する。 */
    public final void stopTrack(int track) {
        getTrack(track).discard();
    }

    /** 指定トラックの保留内容を適用する。 */
    public final void playPending(int track) {
        // Mode 6 applies pending content without the volume setup and fade-in that mode 4
        // performs.
        getTrack(track).applyPending();
    }

    /** 指定トラックが再生中かどうか判定する。 */
    public final boolean isTrackActive(int track) {
        return getTrack(track).isActive();
    }

    /** 指定トラックに保留内容があるかどうか判定する。 */
    public final boolean hasPending(int track) {
        // Each query calls hasPending, the same call mode 4 uses to decide whether to apply
        // pending content.
        return getTrack(track).hasPending();
    }
}
