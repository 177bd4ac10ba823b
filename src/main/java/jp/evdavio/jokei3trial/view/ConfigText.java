/*
 * Shows the message-text settings and copies each control change into the GameSettings preference
 * of the tapped row. onCreate builds four rows: text color and size, display speed, read skip, and
 * auto advance with slow and fast labels. onItemClick branches on the row's layout and then on the
 * control id passed as itemId. It stores seekbar progress as is and button choices as 0 or 1, and
 * it also updates the on-screen preview or the button highlight.
 */
package jp.evdavio.jokei3trial.view;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Color;
import android.media.AudioManager;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.common.PrefValue;

public class ConfigText extends Activity implements AdapterView.OnItemClickListener {

	private ConfigItemAdapter adapter;

	private ListView listView;

	private List items = new ArrayList();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config_list);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Resources res = getResources();
		// Pref slots 0 to 3 are red, green, blue and alpha, and slot 4 is the font size.
		// onItemClick relies on this order through getPref(index) and getPref(4).
		items.add(new ConfigItem(res).setLayout(R.layout.config_mescolor).setPref(0,
				GameSettings.msgRed).setPref(1, GameSettings.msgGreen).setPref(2,
				GameSettings.msgBlue).setPref(3, GameSettings.msgAlpha).setPref(4,
				GameSettings.msgFontSize));
		items.add(new ConfigItem(res).setLayout(R.layout.config_messpeed).setPref(0,
				GameSettings.msgShowSpeed));
		items.add(new ConfigItem(res).setLayout(R.layout.config_skip).setTitle("既読スキップ")
				.setPref(0, GameSettings.oneMesEnabled).setPref(1,
						GameSettings.oneMesAllEnabled));
		items.add(new ConfigItem(res).setLayout(R.layout.config_automes).setTitle("自動進行")
				.setMinLabel("slow").setMaxLabel("fast").setPref(0, GameSettings.autoMesEnabled).setPref(1,
						GameSettings.autoMesSpeed));

		adapter = new ConfigItemAdapter(getApplicationContext(), items);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long itemId) {
		ConfigItem item = (ConfigItem) adapter.getItem(position);
		View parent = (View) view.getParent();
		// The same id can belong to different rows, such as radio0 in the skip row. The layout
		// check comes first, so each id is read in the context of its own row.
		int id = (int) itemId;
		int layoutId = item.getLayout();
		if (layoutId == R.layout.config_mescolor) {
			switch ((int) itemId) {
			case R.id.conf_mes_color_red_bar:
			case R.id.conf_mes_color_green_bar:
			case R.id.conf_mes_color_blue_bar:
			case R.id.conf_mes_color_alpha_bar:
				SeekBar colorSb = (SeekBar) parent.findViewById((int) itemId);
				int progress = colorSb.getProgress();
				// Each color bar maps to its own pref slot; for example, the green bar writes its
				// progress into slot 1.
				int index = 0;
				if (id == R.id.conf_mes_color_red_bar) {
					index = 0;
				} else if (id == R.id.conf_mes_color_green_bar) {
					index = 1;
				} else if (id == R.id.conf_mes_color_blue_bar) {
					index = 2;
				} else if (id == R.id.conf_mes_color_alpha_bar) {
					index = 3;
				}
				PrefValue color = item.getPref(index);
				color.setValue(progress);
				// The sample is searched for one level further up than the bar, and the sample's
				// parent gets the background. That color is built from item.getAlpha, getRed,
				// getGreen and getBlue after the new value has been stored.
				View group = (View) ((View) parent.getParent())
						.findViewById(R.id.conf_color_sample).getParent();
				group.setBackgroundColor(Color.argb(item.getAlpha(), item.getRed(), item
						.getGreen(), item.getBlue()));
				break;
			case R.id.conf_mes_fontsize_normal:
			case R.id.conf_mes_fontsize_large:
				Button fsNormal = (Button) parent
						.findViewById(R.id.conf_mes_fontsize_normal);
				Button fsLarge = (Button) parent
						.findViewById(R.id.conf_mes_fontsize_large);
				PrefValue fs = item.getPref(4);
				// 20 is only a starting value. Both case labels reach one of the branches below,
				// which replace it with GameSettings.fontSizeFor of 0 or 1.
				int size = 20;
				if (id == R.id.conf_mes_fontsize_normal) {

					fsNormal.setTextColor(Color.rgb(255, 219, 0));
					fsLarge.setTextColor(Color.rgb(255, 255, 255));
					fs.setValue(0);
					size = GameSettings.fontSizeFor(0);
				} else if (id == R.id.conf_mes_fontsize_large) {
					fsNormal.setTextColor(Color.rgb(255, 255, 255));
					fsLarge.setTextColor(Color.rgb(255, 219, 0));
					fs.setValue(1);

					size = GameSettings.fontSizeFor(1);
				}
				// The sample is found through the whole list view, not the row, and its size is
				// set in pixels.
				TextView sample = (TextView) adapterView
						.findViewById(R.id.conf_color_sample);
				sample.setTextSize(TypedValue.COMPLEX_UNIT_PX, size);
				break;
			default:
				break;
			}
		} else if (layoutId == R.layout.config_messpeed) {
			// Any click on this row treats the control at itemId as a SeekBar and stores its raw
			// progress as the speed.
			SeekBar sb = ((SeekBar) parent.findViewById((int) itemId));
			PrefValue msgSpeed = item.getPref(0);
			msgSpeed.setValue(sb.getProgress());
		} else if (layoutId == R.layout.config_skip) {
			switch ((int) itemId) {
			// The buttons set pref slot 0 to 1 or 0. The radio0 and radio1 cases below set slot 1
			// to 0 or 1.
			case R.id.conf_skip_onButton:
			case R.id.conf_skip_offButton:
				Button automesSkipOnButton = (Button) parent
						.findViewById(R.id.conf_skip_onButton);
				Button automesSkipOffButton = (Button) parent
						.findViewById(R.id.conf_skip_offButton);

				PrefValue autoSkip = item.getPref(0);

				if (id == R.id.conf_skip_onButton) {
					automesSkipOffButton.setTextColor(Color
							.rgb(255, 255, 255));
					automesSkipOnButton.setTextColor(Color.rgb(255, 219, 0));
					autoSkip.setValue(1);
				} else if (id == R.id.conf_skip_offButton) {
					automesSkipOnButton.setTextColor(Color
							.rgb(255, 255, 255));
					automesSkipOffButton
							.setTextColor(Color.rgb(255, 219, 0));
					autoSkip.setValue(0);
				}
				break;
			case R.id.radio0:
			case R.id.radio1:
				PrefValue skipAll = item.getPref(1);
				if (id == R.id.radio0) {
					skipAll.setValue(0);
				} else if (id == R.id.radio1) {
					skipAll.setValue(1);
				}
				break;
			default:
				break;
			}
		} else if (layoutId == R.layout.config_automes) {
			TextView mesFast;
			TextView mesSlow;
			SeekBar speedSeekBar;
			Button autoOnButton;
			Button autoOffButton;
			mesSlow = (TextView) parent
					.findViewById(R.id.conf_mes_mes_auto_slow);
			mesFast = (TextView) parent.findViewById(R.id.conf_mes_auto_fast);
			speedSeekBar = (SeekBar) parent.findViewById(R.id.conf_mes_auto_bar);

			autoOnButton = (Button) parent.findViewById(R.id.conf_auto_onButton);
			autoOffButton = (Button) parent
					.findViewById(R.id.conf_auto_offButton);

			PrefValue autoOn = item.getPref(0);
			PrefValue speed = item.getPref(1);
			// Turning auto advance off hides the speed bar and its labels with GONE, so they take
			// no space. The speed pref keeps its last value and is written only when the bar
			// itself is the clicked control.
			if (id == R.id.conf_auto_onButton) {
				autoOffButton.setTextColor(Color.rgb(255, 255, 255));
				autoOnButton.setTextColor(Color.rgb(255, 219, 0));
				speedSeekBar.setVisibility(View.VISIBLE);
				mesSlow.setVisibility(View.VISIBLE);
				mesFast.setVisibility(View.VISIBLE);
				autoOn.setValue(1);
			} else if (id == R.id.conf_auto_offButton) {
				autoOnButton.setTextColor(Color.rgb(255, 255, 255));
				autoOffButton.setTextColor(Color.rgb(255, 219, 0));
				speedSeekBar.setVisibility(View.GONE);
				mesSlow.setVisibility(View.GONE);
				mesFast.setVisibility(View.GONE);
				autoOn.setValue(0);
			} else if (id == R.id.conf_mes_auto_bar) {
				SeekBar sb = ((SeekBar) parent.findViewById((int) itemId));
				speed.setValue(sb.getProgress());
			}
		}
	}
}
