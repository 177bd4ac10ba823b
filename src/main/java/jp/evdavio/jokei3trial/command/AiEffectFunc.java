/*
 * Builds and queries the effect sound tracks from a fixed per-index table that says whether a
 * track loops and whether it uses the second effect setting instead of the first. createTracks
 * reads the table twice per index, makes one PendingStore per track with the chosen volume and
 * looping, and adds each to the engine in loop order. isEnabled and getVolume read the same table
 * and the current GameSettings on every call.
 */
package jp.evdavio.jokei3trial.command;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.common.Archive;
import jp.evdavio.jokei3trial.audio.PendingStore;

public final class AiEffectFunc extends MusicCommandBase {

    /**
     * Per-track settings: with {@code flag} set it tells whether the track
     * loops, otherwise whether it uses the second effect volume setting.
     */
    private static boolean selectFlag(boolean flag, int index) {
        boolean usesEffectH = false;
        boolean loops = true;
        
        // Indexes 1 and 2 loop on the first setting, 4 and 5 loop on the second, 3 plays once on
        // the second, and 0, 6 and any other index play once on the first. For example, index 3
        // returns false with flag set and true with it clear.
        switch (index) {
        case 0:
            loops = false;
            usesEffectH = false;
            break;

        case 1:
            usesEffectH = false;
            loops = true;
            break;
            
        case 2:
            usesEffectH = false;
            loops = true;
            break;

        case 3:
            usesEffectH = true;
            loops = false;
            break;
        case 4:
            usesEffectH = true;
            loops = true;
            break;

        case 5:
            usesEffectH = true;
            loops = true;
            break;

        case 6:
            usesEffectH = false;
            loops = false;
            break;

        default:
            usesEffectH = false;
            loops = false;
            break;
        }

        return flag ? loops : usesEffectH;
    }

    @Override
    public final void createTracks(int count) {
        final GameEngine2 engine = GameEngine2.getInstance();
        final Archive archive = engine.getEffectArchive();

        for (int i = 0; i < count; ++i) {
            boolean loops = selectFlag(true, i);
            boolean usesEffectH = selectFlag(false, i);

            // A track whose setting is switched off is still created, but its maximum volume stays
            // 0. For example, index 4 with the second setting disabled gets volume 0 and still
            // loops.
            float volume = 0.0f;
            
            if (usesEffectH) {
                if (GameSettings.effectHEnabled.isEnabled()) {
                    volume = GameSettings.effectHGain();
                }
            } else {
                if (GameSettings.effectEnabled.isEnabled()) {
                    volume = GameSettings.effectGain();
                }
            }
    
            // Looping tracks pass 3 to the PendingStore constructor and one-shot tracks pass 2,
            // and each store starts its own thread named with the track index.
            final PendingStore store = new PendingStore(archive, loops ? 3 : 2);
            store.startThread("AI6And Effect " + i);
            store.setMaxVolume(volume);
            store.setLooping(loops);
            
            engine.addEffectTrack(store);
        }
    }

    @Override
    public final boolean isEnabled(int i) {
        boolean flag = true;
        
        // Every track is off while the first setting is off, and tracks on the second setting also
        // need effectHEnabled's value to be nonzero. For example, index 4 with the first setting
        // on and that value 0 gives false.
        if (GameSettings.effectEnabled.isEnabled()) {
            if (selectFlag(false, i)) {
                flag = GameSettings.effectHEnabled.getValue() != 0;
            }
        } else {
            flag = false;
        }

        return flag;
    }

    @Override
    public final float getVolume(int i) {
        // Unlike createTracks, this returns the gain whether or not the setting is enabled, so
        // isEnabled is the separate check.
        return selectFlag(false, i) ? GameSettings.effectHGain() : GameSettings.effectGain();
    }

    @Override
    public final PendingStore getTrack(int i) {
        return engine.getEffectTrack(i);
    }
}
