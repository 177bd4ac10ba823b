package jp.evdavio.jokei3trial.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.common.PrefValue;

/**
 * Settings screen for music, sound effects, H-scene effects and voice. Touching a volume row
 * applies the new gain straight to the engine's tracks, and onDestroy stops any sample this screen
 * started.
 */
public class ConfigMusic extends Activity implements AdapterView.OnItemClickListener {

	private ConfigItemAdapter adapter;
	private ListView listView;
	private final List items = new ArrayList();
	/**
	 * One flag per sound type (0 music, 1 effects, 2 voice, 3 H-scene effects). A flag is set only
	 * when this screen starts a sample, so stopSample leaves alone playback it did not start. The
	 * flags are static and are guarded by the synchronized static methods.
	 */
	private static final boolean[] playFlags = new boolean[4];

	/**
	 * Types whose flag is clear are skipped, so playback started elsewhere keeps running.
	 */
	public static void stopAllSamples() {
		stopSample(0);
		stopSample(1);
		stopSample(3);
		stopSample(2);
	}

	/**
	 * Plays a sample of the given sound type unless a sound of that type is
	 * already playing.
	 * 
	 * @param type sound type
	 */
	protected synchronized static void playSample(int type) {
		// Failures are only logged, so a sample that fails to play does not take down the settings
		// screen.
		try {
			GameEngine2 engine = GameEngine2.getInstance();
			switch (type) {
			case 0:
				if (GameSettings.musicEnabled.getValue() != 0) {
					// If any track of this type is already playing, nothing starts and the flag
					// stays clear, so a later stopSample will not cut off that playback.
					for (int i = 0; i < engine.getMusicTrackCount(); i++) {
						if (engine.getMusicTrack(i).isActive())
							return;
					}
					playFlags[0] = true;
					engine.getMusicTrack(0).play("02.ogg");
				}
				break;
			case 1:
				if (GameSettings.effectEnabled.getValue() != 0) {
					for (int i = 0; i < engine.getEffectTrackCount(); i++) {
						// The effect tracks form two groups by isCharSlot: indexes 0, 1, 2 and 6
						// belong to type 1, and 3, 4, 5 and 7 upward belong to type 3. The busy
						// check looks only at this type's group.
						if (!isCharSlot(i)) {
							if (engine.getEffectTrack(i).isActive()) {
								return;
							}
						}
					}
					playFlags[1] = true;
					engine.getEffectTrack(1).play("j3se13bl.ogg");
				}
				break;
			case 2:
				if (GameSettings.voiceEnabled.getValue() != 0) {
					for (int i = 0; i < engine.getVoiceTrackCount(); i++) {
						if (engine.getVoiceTrack(i).isActive()) {
							return;
						}
					}

					playFlags[2] = true;
					// Voice track 0 is locked while the sample plays. Only stopSample unlocks it,
					// so the lock and unlock must stay paired.
					engine.getVoiceTrack(0).setLocked(true);
					engine.getVoiceTrack(0).play("sys00.ogg");
				}
				break;
			case 3:
				if (GameSettings.effectHEnabled.getValue() != 0) {
					for (int i = 0; i < engine.getEffectTrackCount(); i++) {
						if (isCharSlot(i)) {
							if (engine.getEffectTrack(i).isActive()) {
								return;
							}
						}
					}
					playFlags[3] = true;
					// Track 4 is a char slot, which matches the group checked above. Track 1 in
					// case 1 is outside the char slots.
					engine.getEffectTrack(4).play("j3se12.ogg");
				}
				break;
			}
		} catch (Exception e) {
			AppLogger.logThrowable(e);
		}
	}

	/**
	 * Sets the gain on every track of one sound type. enabled is that type's enabled setting and
	 * volume is the raw slider progress. Types 1 and 3 touch disjoint effect tracks, using the
	 * same split as playSample. Unlike playSample, an error is also shown in a dialog.
	 */
	private synchronized static void applyVolume(int enabled, int volume,
			int type) {
		try {
			GameEngine2 engine = GameEngine2.getInstance();
			float gain = GameSettings.volumeGain(volume, enabled);
			switch (type) {
			case 0:
				for (int i = 0; i < engine.getMusicTrackCount(); i++) {
					engine.getMusicTrack(i).setMaxVolume(gain);
				}
				break;
			case 1:
				for (int i = 0; i < engine.getEffectTrackCount(); i++) {
					if (!isCharSlot(i)) {
						engine.getEffectTrack(i).setMaxVolume(gain);
					}
				}
				break;
			case 2:
				for (int i = 0; i < engine.getVoiceTrackCount(); i++) {
					engine.getVoiceTrack(i).setMaxVolume(gain);
				}
				break;
			case 3:
				for (int i = 0; i < engine.getEffectTrackCount(); i++) {
					if (isCharSlot(i)) {
						engine.getEffectTrack(i).setMaxVolume(gain);
					}
				}
				break;
			}
		} catch (Exception e) {
			AppLogger.logThrowable(e);
			DialogUtil.showError("%s", e.toString());
		}
	}

	protected synchronized static void stopSample(int type) {
		GameEngine2 engine = GameEngine2.getInstance();
		// Only stops what playSample started. Clearing the flag afterwards makes a second call do
		// nothing.
		if (playFlags[type]) {
			switch (type) {
			case 0:
				engine.getMusicTrack(0).stopPlayers();
				break;
			case 1:
				engine.getEffectTrack(1).stopPlayers();
				break;
			case 2:
				engine.getVoiceTrack(0).stopPlayers();
				engine.getVoiceTrack(0).setLocked(false);
				break;
			case 3:
				engine.getEffectTrack(4).stopPlayers();
				break;
			}
			playFlags[type] = false;
		}
	}

	/**
	 * Moving any index across this test moves that track between the effect and H-scene groups,
	 * for both playback checks and volume.
	 */
	private static boolean isCharSlot(int index) {
		return index >= 3 && index != 6;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.config_list);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// The flags are static and outlive earlier instances of this screen. Clearing them ties
		// stopSample to samples started since this screen opened.
		Arrays.fill(playFlags, false);

		Resources res = getResources();
		// The number given to ConfigTouchListener is the sound type, not the list position.
		// onItemClick reads it back to pick the setting and tracks, so it must match the prefs of
		// its row. The H-scene row uses 3 and the voice row uses 2.
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_automes)
				.setTitle("音楽")
				.setTouchListener(
						new ConfigTouchListener(0))
				.setPref(0, GameSettings.musicEnabled)
				.setPref(1, GameSettings.musicVolume));
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_automes)
				.setTitle("効果音")
				.setTouchListener(
						new ConfigTouchListener(1))
				.setPref(0, GameSettings.effectEnabled)
				.setPref(1, GameSettings.effectVolume));
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_automes)
				.setTitle("Ｈシーン効果音")
				.setTouchListener(
						new ConfigTouchListener(3))
				.setPref(0, GameSettings.effectHEnabled)
				.setPref(1, GameSettings.effectHVolume));
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_automes)
				.setTitle("音声")
				.setTouchListener(
						new ConfigTouchListener(2))
				.setPref(0, GameSettings.voiceEnabled)
				.setPref(1, GameSettings.voiceVolume));
		// These rows reuse the config_animation layout. onItemClick handles them through the skip
		// on/off button ids and writes 1 or 0 to pref 0.
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_animation)
				.setTitle("男音声")
				.setPref(0, GameSettings.manVoiceEnabled));
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_animation)
				.setTitle("女音声")
				.setPref(0, GameSettings.womanVoiceEnabled));
		// Pref slots 0 to 7 correspond to check boxes check01 to check08 in onItemClick.
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_charvoice)
				.setTitle("女音声")
				.setPref(0, GameSettings.charVoiceEnabled[0])
				.setPref(1, GameSettings.charVoiceEnabled[1])
				.setPref(2, GameSettings.charVoiceEnabled[2])
				.setPref(3, GameSettings.charVoiceEnabled[3])
				.setPref(4, GameSettings.charVoiceEnabled[4])
				.setPref(5, GameSettings.charVoiceEnabled[5])
				.setPref(6, GameSettings.charVoiceEnabled[6])
				.setPref(7, GameSettings.charVoiceEnabled[7]));
		items.add(new ConfigItem(res)
				.setLayout(R.layout.config_animation)
				.setTitle("タップ時に音声を停止する")
				.setPref(0, GameSettings.clickEndEnabled));

		adapter = new ConfigItemAdapter(getApplicationContext(), items);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	protected void onDestroy() {
		stopAllSamples();
		super.onDestroy();
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long itemId) {
		ConfigItem item = (ConfigItem) adapter.getItem(position);
		View parent = (View) view.getParent();
		// itemId is compared against view ids, so it is expected to carry the id of the control
		// touched within the row. The view's parent is the row, used to find the sibling controls.
		int id = (int) itemId;
		int layoutId = item.getLayout();
		TextView mesFast;
		TextView mesSlow;
		SeekBar volumeSeekBar;
		Button autoOnButton;
		Button autoOffButton;
		Button automesSkipOnButton;
		Button automesSkipOffButton;
		if (layoutId == R.layout.config_animation) {
			automesSkipOnButton = (Button) parent
					.findViewById(R.id.conf_skip_onButton);
			automesSkipOffButton = (Button) parent
					.findViewById(R.id.conf_skip_offButton);

			PrefValue enabled = item.getPref(0);

			if (id == R.id.conf_skip_onButton) {
				enabled.setValue(1);
				automesSkipOffButton.setTextColor(Color.rgb(255, 255, 255));
				automesSkipOnButton.setTextColor(Color.rgb(255, 219, 0));
			} else if (id == R.id.conf_skip_offButton) {
				enabled.setValue(0);
				automesSkipOnButton.setTextColor(Color.rgb(255, 255, 255));
				automesSkipOffButton.setTextColor(Color.rgb(255, 219, 0));
			}
		} else if (layoutId == R.layout.config_automes) {
			mesSlow = (TextView) parent
					.findViewById(R.id.conf_mes_mes_auto_slow);
			mesFast = (TextView) parent.findViewById(R.id.conf_mes_auto_fast);
			volumeSeekBar = (SeekBar) parent.findViewById(R.id.conf_mes_auto_bar);

			autoOnButton = (Button) parent.findViewById(R.id.conf_auto_onButton);
			autoOffButton = (Button) parent
					.findViewById(R.id.conf_auto_offButton);

			PrefValue soundEnabled = item.getPref(0);
			PrefValue volume = item.getPref(1);
			if (id == R.id.conf_auto_onButton) {
				autoOffButton.setTextColor(Color.rgb(255, 255, 255));
				autoOnButton.setTextColor(Color.rgb(255, 219, 0));
				volumeSeekBar.setVisibility(View.VISIBLE);
				mesSlow.setVisibility(View.VISIBLE);
				mesFast.setVisibility(View.VISIBLE);
				soundEnabled.setValue(1);
			} else if (id == R.id.conf_auto_offButton) {
				autoOnButton.setTextColor(Color.rgb(255, 255, 255));
				autoOffButton.setTextColor(Color.rgb(255, 219, 0));
				volumeSeekBar.setVisibility(View.GONE);
				mesSlow.setVisibility(View.GONE);
				mesFast.setVisibility(View.GONE);
				soundEnabled.setValue(0);
			} else if (id == R.id.conf_mes_auto_bar) {
				SeekBar sb = (SeekBar) parent.findViewById(id);
				volume.setValue(sb.getProgress());
			}

			// Every click in this row, including the on/off buttons, reapplies the volume from the
			// slider's current position.
			int progress = volumeSeekBar.getProgress();

			final int type = item.getTouchListener().getSoundType();
			final PrefValue value;
			switch (type) {
			case 0:
				value = GameSettings.musicEnabled;
				break;
			case 1:
				value = GameSettings.effectEnabled;
				break;
			case 2:
				value = GameSettings.voiceEnabled;
				break;
			case 3:
				value = GameSettings.effectHEnabled;
				break;
			// Rows without a sound type have no volume to apply.
			default:
				return;
			}
			// This is read after the buttons above have updated pref 0, which onCreate registered
			// from this same setting for these rows. The gain therefore uses the state just
			// chosen.
			final int enabled = value.getValue();
			applyVolume(enabled, progress, type);

		} else if (layoutId == R.layout.config_charvoice) {
			CheckBox charVoice = ((CheckBox) parent.findViewById((int) itemId));

			PrefValue charVoiceEnabled;
			switch ((int) itemId) {
			case R.id.conf_charvoice_check01:
				charVoiceEnabled = item.getPref(0);
				break;
			case R.id.conf_charvoice_check02:
				charVoiceEnabled = item.getPref(1);
				break;
			case R.id.conf_charvoice_check03:
				charVoiceEnabled = item.getPref(2);
				break;
			case R.id.conf_charvoice_check04:
				charVoiceEnabled = item.getPref(3);
				break;
			case R.id.conf_charvoice_check05:
				charVoiceEnabled = item.getPref(4);
				break;
			case R.id.conf_charvoice_check06:
				charVoiceEnabled = item.getPref(5);
				break;
			case R.id.conf_charvoice_check07:
				charVoiceEnabled = item.getPref(6);
				break;
			case R.id.conf_charvoice_check08:
				charVoiceEnabled = item.getPref(7);
				break;
			// A click elsewhere on the row has no switch to apply.
			default:
				return;
			}
			charVoiceEnabled.setFlag(charVoice.isChecked());
		}
	}
}
