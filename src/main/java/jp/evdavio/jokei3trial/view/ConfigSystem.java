/*
 * Builds the system settings list and writes each tap into the GameSettings preference held by the
 * tapped row. onCreate wraps each preference in a ConfigItem with its layout. onItemClick first
 * picks a branch by the row's layout, then by the clicked control's id, which arrives as itemId.
 * Button rows store a value, color the chosen button yellow and color its siblings white. Radio
 * and checkbox rows only store the value.
 */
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

import java.util.ArrayList;
import java.util.List;

import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.cache.InstallManager;
import jp.evdavio.jokei3trial.common.PrefValue;

public class ConfigSystem extends Activity implements AdapterView.OnItemClickListener {

	private List items = new ArrayList();

	private ConfigItemAdapter adapter = null;

	private ListView listView;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config_list);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		Resources res = getResources();
		items
				.add(new ConfigItem(res).setPref(0,
						GameSettings.effectSpeed).setLayout(R.layout.config_effspeed));
		items
				.add(new ConfigItem(res).setPref(0,
						GameSettings.selOneTapEnabled).setLayout(
						R.layout.config_tap).setTitle("選択肢のタップ回数"));
		items.add(new ConfigItem(res).setPref(0,
				GameSettings.zoom).setLayout(R.layout.config_screen).setTitle("画面表示方法"));
		items.add(new ConfigItem(res).setPref(0,
				GameSettings.useHighColor).setLayout(R.layout.config_color_mode).setTitle(
				"カラーモード"));
		InstallManager manager = new InstallManager();
		int type = manager.getInstallType();
		// The install-type row is added only when getInstallType returns something other than 2,
		// so the list has either four or five rows.
		if (type != 2) {
			items.add(new ConfigItem(res).setPref(0,
					GameSettings.installTypeChange).setLayout(R.layout.config_inst).setTitle(
					"インストールタイプの変更"));
		}

		adapter = new ConfigItemAdapter(getApplicationContext(), items);
		listView = (ListView) findViewById(R.id.list);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView adapterView, View view, int position, long itemId) {
		ConfigItem item = (ConfigItem) adapter.getItem(position);
		// Controls are looked up from the clicked view's parent, so the sibling buttons of the
		// same row are found and recolored together.
		View parent = (View) view.getParent();
		// itemId is matched against view ids, not list positions. An id that no branch knows
		// leaves both the preference and the button colors unchanged.
		int id = (int) itemId;
		int layoutId = item.getLayout();
		if (layoutId == R.layout.config_effspeed) {
			Button effOnButton = (Button) parent
					.findViewById(R.id.conf_effspeed_0);
			Button effNormalButton = (Button) parent
					.findViewById(R.id.conf_effspeed_1);
			Button effOffButton = (Button) parent
					.findViewById(R.id.conf_effspeed_2);
			PrefValue effSpd = item.getPref(0);

			// The stored value runs opposite to the button order: conf_effspeed_0 stores 2,
			// conf_effspeed_1 stores 1 and conf_effspeed_2 stores 0.
			if (id == R.id.conf_effspeed_0) {
				effSpd.setValue(2);
				effNormalButton.setTextColor(Color.rgb(255, 255, 255));
				effOnButton.setTextColor(Color.rgb(255, 219, 0));
				effOffButton.setTextColor(Color.rgb(255, 255, 255));
			} else if (id == R.id.conf_effspeed_1) {
				effSpd.setValue(1);
				effNormalButton.setTextColor(Color.rgb(255, 219, 0));
				effOnButton.setTextColor(Color.rgb(255, 255, 255));
				effOffButton.setTextColor(Color.rgb(255, 255, 255));
			} else if (id == R.id.conf_effspeed_2) {
				effSpd.setValue(0);
				effNormalButton.setTextColor(Color.rgb(255, 255, 255));
				effOnButton.setTextColor(Color.rgb(255, 255, 255));
				effOffButton.setTextColor(Color.rgb(255, 219, 0));
			}
		} else if (layoutId == R.layout.config_animation) {
			Button automesSkipOnButton = (Button) parent
					.findViewById(R.id.conf_skip_onButton);
			Button automesSkipOffButton = (Button) parent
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
		} else if (layoutId == R.layout.config_tap) {
			Button tapOnButton = (Button) parent
					.findViewById(R.id.conf_tap_onButton);
			Button tapOffButton = (Button) parent
					.findViewById(R.id.conf_tap_offButton);

			PrefValue tap = item.getPref(0);

			// Tap count stores 1 for on and 2 for off, not 0, so code reading selOneTapEnabled
			// sees 1 or 2 after a change made here.
			if (id == R.id.conf_tap_onButton) {
				tap.setValue(1);
				tapOnButton.setTextColor(Color.rgb(255, 219, 0));
				tapOffButton.setTextColor(Color.rgb(255, 255, 255));
			} else if (id == R.id.conf_tap_offButton) {
				tap.setValue(2);
				tapOnButton.setTextColor(Color.rgb(255, 255, 255));
				tapOffButton.setTextColor(Color.rgb(255, 219, 0));
			}
		} else if (layoutId == R.layout.config_screen) {
			PrefValue screen = item.getPref(0);
			// radio0, radio1 and radio2 map to 0, 1 and 2. The color mode row below accepts only
			// radio0 and radio1.
			switch ((int) itemId) {
			case R.id.radio0:
				screen.setValue(0);
				break;
			case R.id.radio1:
				screen.setValue(1);
				break;
			case R.id.radio2:
				screen.setValue(2);
				break;
			}
		} else if (layoutId == R.layout.config_color_mode) {
			PrefValue colorMode = item.getPref(0);
			switch ((int) itemId) {
			case R.id.radio0:
				colorMode.setValue(0);
				break;
			case R.id.radio1:
				colorMode.setValue(1);
				break;
			}
		} else if (layoutId == R.layout.config_inst) {
			// itemId must name a CheckBox inside this row, or the cast fails. The flag follows the
			// box's checked state after the click.
			CheckBox instCbox = ((CheckBox) parent.findViewById((int) itemId));
			PrefValue inst = item.getPref(0);
			inst.setFlag(instCbox.isChecked());
		}
	}
}
