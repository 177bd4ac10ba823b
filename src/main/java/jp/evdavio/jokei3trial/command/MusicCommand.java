/*
 * Background-music form of MusicCommandBase. It creates looping PendingStore tracks over the
 * engine's music archive and registers them with the engine. It also supplies the enable flag,
 * volume and track lookup that the base's execute uses. isEnabled and getVolume ignore the track
 * number and read GameSettings for every track.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.common.Archive;
import jp.evdavio.jokei3trial.audio.PendingStore;

/**
 * BGM制御command。
 */
public final class MusicCommand extends MusicCommandBase {

    /**
     * BGMトラックを作成・初期化する。
     */
    @Override
    public final void createTracks(int count) {
        GameEngine2 engine = GameEngine2.getInstance();
        Archive archive = engine.getMusicArchive();
        // When music is disabled, tracks are still created, but with a maximum volume of 0.
        float volume = GameSettings.musicEnabled.isEnabled() ? GameSettings.musicGain() : 0.0f;

        for (int i = 0; i < count; i++) {
            PendingStore track = new PendingStore(archive, 0);
            // Each track starts its own thread, named with its index, such as "AI6And Music 0".
            track.startThread("AI6And Music " + i);
            track.setLooping(true);
            track.setMaxVolume(volume);
            engine.addMusicTrack(track);
        }
    }

    /** BGM設定が有効(0以外)かどうかを返す。 */
    @Override
    public final boolean isEnabled(int track) {
        return 0 != GameSettings.musicEnabled.getValue();
    }

    /** トラックの音量を取得する。 */
    @Override
    public final float getVolume(int track) {
        return GameSettings.musicGain();
    }

    /** 指定トラック番号のトラックを取得する。 */
    @Override
    public final PendingStore getTrack(int track) {
        // This uses the inherited engine field, not the GameEngine2 singleton that createTracks
        // fetches.
        return engine.getMusicTrack(track);
    }
}
