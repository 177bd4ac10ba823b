/*
 * Hosts the settings tabs and decides whether the changes made in them stay. onCreate records
 * every listed setting with its opening value in common, adds the ConfigText, ConfigMusic and
 * ConfigSystem tabs and opens the one given by the Arg extra. conf_sys_0 keeps the values,
 * conf_sys_1 resets them all and refreshes the current list, and conf_sys_2 writes the opening
 * values back. Sample playback from ConfigMusic is stopped before closing and on each tab change.
 */
package jp.evdavio.jokei3trial.view;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TabHost.OnTabChangeListener;

import java.util.ArrayList;
import java.util.Iterator;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.common.PrefValue;

/**
 * Config screen with TEXT, Music and System tabs. The settings in common are reverted or reset
 * together by the buttons.
 */
public class ConfigActivity
extends TabActivity implements OnClickListener, OnTabChangeListener {
	/**
	 * ModelEntry items, one per setting the buttons act on, each holding the model and the
	 * openingValue that revertAll writes back.
	 */
	private final ArrayList common;
	/**
	 * Starts true, so any close not made by conf_sys_0 or conf_sys_2 ends in revertAll.
	 */
	private boolean revertOnDestroy = true;
	private Intent resultIntent = new Intent();

	public ConfigActivity() {
		common = new ArrayList();
	}

	/**
	 * Every model stores the value it had when the screen opened, then preferences are committed
	 * once.
	 */
	private void revertAll() {
		for (Iterator ii = common.iterator();ii.hasNext();) {
			ModelEntry me = (ModelEntry) ii.next();
			me.model.stageValue(me.openingValue);
		}
		// A single commit after the loop writes all staged values in one pass instead of once per
		// setting.
		GameSettings.getPreferences().commit();
	}

	@Override
	public void onClick(View v) {
		// conf_sys_0 keeps the values as set. revertOnDestroy is cleared so onDestroy does not
		// revert them.
		if (v.getId() == R.id.conf_sys_0) {
			// Stops samples so a preview started on the Music tab does not keep playing after the
			// screen closes.
			ConfigMusic.stopAllSamples();
			revertOnDestroy = false;
			finish();
		} else if (v.getId() == R.id.conf_sys_1) {
			for (Iterator ii = common.iterator();ii.hasNext();) {
				ModelEntry me = (ModelEntry) ii.next();
				// Resets every listed setting, not only those on the current tab.
				me.model.resetValue();
			}
			GameSettings.getPreferences().commit();
			final TabHost host = getTabHost();
			final View view = host.getCurrentView();
			final ListView lv = (ListView) view.findViewById(R.id.list);
			// Only the visible tab's list is redrawn here; other tabs are redrawn when
			// onTabChanged invalidates them.
			lv.invalidateViews();
		} else if (v.getId() == R.id.conf_sys_2) {
			ConfigMusic.stopAllSamples();
			// Cancel reverts first and then clears revertOnDestroy, so the revert runs only here.
			revertAll();
			revertOnDestroy = false;
			finish();
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
	    super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
		setResult(RESULT_CANCELED, resultIntent);
		View v = getLayoutInflater().inflate(R.layout.config, null);
		SlotLayoutHelper.applyLayout(this, v);
		setContentView(v);

		// Only settings listed here are reverted or reset by the buttons. charVoiceEnabled adds one
		// entry per element.
		common.add(new ModelEntry(GameSettings.msgRed));
		common.add(new ModelEntry(GameSettings.msgGreen));
		common.add(new ModelEntry(GameSettings.msgBlue));
		common.add(new ModelEntry(GameSettings.msgAlpha));
		common.add(new ModelEntry(GameSettings.msgFontSize));
		common.add(new ModelEntry(GameSettings.msgShowSpeed));
		common.add(new ModelEntry(GameSettings.oneMesEnabled));
		common.add(new ModelEntry(GameSettings.oneMesAllEnabled));
		common.add(new ModelEntry(GameSettings.autoMesEnabled));
		common.add(new ModelEntry(GameSettings.autoMesSpeed));
		common.add(new ModelEntry(GameSettings.musicEnabled));
		common.add(new ModelEntry(GameSettings.musicVolume));
		common.add(new ModelEntry(GameSettings.effectEnabled));
		common.add(new ModelEntry(GameSettings.effectVolume));
		common.add(new ModelEntry(GameSettings.effectHEnabled));
		common.add(new ModelEntry(GameSettings.effectHVolume));
		common.add(new ModelEntry(GameSettings.voiceEnabled));
		common.add(new ModelEntry(GameSettings.voiceVolume));
		common.add(new ModelEntry(GameSettings.manVoiceEnabled));
		common.add(new ModelEntry(GameSettings.womanVoiceEnabled));
		common.add(new ModelEntry(GameSettings.clickEndEnabled));
        for (PrefValue entry : GameSettings.charVoiceEnabled) {
			common.add(new ModelEntry(entry));
        }
		common.add(new ModelEntry(GameSettings.effectSpeed));
		common.add(new ModelEntry(GameSettings.movieEnabled));
		common.add(new ModelEntry(GameSettings.selOneTapEnabled));
		common.add(new ModelEntry(GameSettings.zoom));
		common.add(new ModelEntry(GameSettings.useHighColor));
        common.add(new ModelEntry(GameSettings.installTypeChange));
		try {
			final TabHost host = getTabHost();
			host.setOnTabChangedListener(this);

			Intent txt = new Intent().setClass(this, ConfigText.class);
			host.addTab(
					host.newTabSpec("tab1").setIndicator(new ConfigTabView(this, "TEXT", 2)).setContent(txt));

			Intent music = new Intent().setClass(this,  ConfigMusic.class);
			host.addTab(
					host.newTabSpec("tab2").setIndicator(new ConfigTabView(this, "Music", 1)).setContent(music));

			Intent system = new Intent().setClass(this,  ConfigSystem.class);
			host.addTab(
					host.newTabSpec("tab3").setIndicator(new ConfigTabView(this, "System", 3)).setContent(system));

			// The Arg extra is clamped to 0..2: a missing extra gives 0, 5 gives 2 and -1 gives 0.
			final int arg = getIntent().getIntExtra("Arg", 0);
			host.setCurrentTab(Math.max(0, Math.min(arg, 2)));
		} catch (Exception ex) {
			final AlertDialog dlg = new AlertDialog.Builder(ConfigActivity.this).setTitle(
					ex.toString()).create();
			dlg.setCanceledOnTouchOutside(false);
			dlg.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			dlg.show();
		}
		// The three buttons share this activity as listener, and onClick tells them apart by id.
		final Button ok = (Button) this.findViewById(R.id.conf_sys_0);
		ok.setOnClickListener(this);
		final Button init = (Button) this.findViewById(R.id.conf_sys_1);
		init.setOnClickListener(this);
		final Button cancel = (Button) this.findViewById(R.id.conf_sys_2);
		cancel.setOnClickListener(this);
	}

	@Override
	protected void onPause() {
		GameEngine.getInstance().getActivity().clearCurrentActivity(this);
		// Leaving the foreground closes the screen. onDestroy then reverts, because revertOnDestroy
		// is still true.
		finish();
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
	}

	@Override
	protected void onDestroy() {
        // True unless one of the buttons closed the screen, as after onPause or back. In that case
        // values are reverted.
        if (revertOnDestroy) {
            ConfigMusic.stopAllSamples();
            revertAll();
            revertOnDestroy = true;
        }
		super.onDestroy();
	}

	@Override
	public void onTabChanged(String tabId) {
		final TabHost host = getTabHost();
		final View view = host.getCurrentView();
		final int index = host.getCurrentTab();
		// Each tab change sets the result to RESULT_OK with Index set to the tab now shown,
		// replacing the canceled result set in onCreate.
		resultIntent.putExtra("Index", index);
		setResult(RESULT_OK, resultIntent);
		ConfigMusic.stopAllSamples();
		// Each tab's content needs a ListView with id list; its rows are redrawn so they show the
		// current values.
		final ListView lv = (ListView) view.findViewById(R.id.list);
		lv.invalidateViews();
	}
}
