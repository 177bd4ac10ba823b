package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.audio.PendingStore;
import jp.evdavio.jokei3trial.common.Archive;

public final class VoiceManager extends MusicCommandBase {
    @Override
    public final void createTracks(int count) {
        GameEngine2 engine = GameEngine2.getInstance();
        Archive archive = engine.getVoiceArchive();
        // Volume is fixed when the track is created. If voice is disabled, every track gets a max
        // volume of 0.
        float volume = (GameSettings.voiceEnabled.isEnabled())
                ? GameSettings.voiceGain() : 0f;
        // Creates count tracks, with the loop index as the name suffix. If count <= 0, it creates
        // none.
        for (int t = 0; t < count; ++t) {
            PendingStore track = new PendingStore(archive, 1);
            track.startThread("AI6And Voice " + t);
            track.setLooping(false);
            track.setMaxVolume(volume);
            engine.addVoiceTrack(track);
        }
    }

    @Override
    public final void deferTrack(String name, int index) {
        // Flag 1024 takes precedence. The back log gets the name only when 128 and 512 are both set
        // and 1024 is not. The base class always receives the name.
        if (this.engine.testFlag(1024))
            writeString(name);
        else if (this.engine.testFlag(128)
                && this.engine.testFlag(512))
            interpreter.getBackLog().current().addItem(name);
        super.deferTrack(name, index);
    }

    @Override
    public final boolean isEnabled(int index) {
        // The index is ignored; the result depends only on the voice setting.
        return GameSettings.voiceEnabled.getValue() != 0;
    }

    @Override
    public final float getVolume(int index) {
        return GameSettings.voiceGain();
    }

    @Override
    public final PendingStore getTrack(int index) {
        return this.engine.getVoiceTrack(index);
    }
}
