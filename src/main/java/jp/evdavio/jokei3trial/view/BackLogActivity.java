/*
 * Shows the interpreter's back log as a list and replays the voice lines of a tapped entry one
 * after another. onCreate builds one BacklogItem per non-empty entry, scrolls to the last one and
 * starts a worker thread. The worker calls advance about every 15 and starts the next line when
 * track 0 falls silent. onItemClick and advance share index, current and pending under the
 * activity's lock, and onDestroy stops and joins the worker before clearing fields.
 */
package jp.evdavio.jokei3trial.view;

import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.audio.BufferQueue;
import jp.evdavio.jokei3trial.audio.TextBuffer;
import jp.evdavio.jokei3trial.command.VoiceManager;
import jp.evdavio.jokei3trial.common.AppUtils;

public class BackLogActivity extends ListActivity
implements OnClickListener, OnItemClickListener, Runnable {
	private List entries = new ArrayList();

	private BacklogAdapter adapter = null;
	/**
	 * Volatile because the UI thread clears it while the worker reads it in advance; advance
	 * returning false ends the worker's loop.
	 */
	private volatile boolean running;
	private Thread worker;

	private VoiceManager voiceManager = new VoiceManager();
	private boolean pending = false;

	private int index = 0;
	private BacklogItem current = null;
	private Intent resultIntent = new Intent();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// Registers with the engine's activity here and in onResume; onPause clears the
		// registration again.
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
		// The result stays RESULT_CANCELED, since nothing in this class sets another.
		setResult(RESULT_CANCELED, resultIntent);
		final View v = getLayoutInflater().inflate(R.layout.backlog_list, null);
		SlotLayoutHelper.applyLayout(this, v);
		setContentView(v);

		final Button close = (Button) this.findViewById(R.id.backlog_close);
		close.setOnClickListener(this);

		BufferQueue queue = GameEngine2.getInstance().getInterpreter().getBackLog();
		int n = queue.countNonEmpty();
		// Each of the first countNonEmpty() entries becomes an item with its text and any voice
		// lines.
		for (int i = 0; i < n; i++) {
            TextBuffer entry = queue.get(i);
			BacklogItem item = new BacklogItem();
			item.resetLayout();
			item.setText(entry.getText());
			if (entry.hasItems()) {
				item.addLines(entry.getItems());
			}
			entries.add(item);
		}

		adapter = new BacklogAdapter(getApplicationContext(), entries);
		setListAdapter(adapter);

		final ListView view = getListView();
		view.setOnItemClickListener(this);

		n = entries.size();
		if (n > 0) {
			// Selects the newest entry, the last in the list, and places it at the top of the
			// view.
			view.setSelectionFromTop(n - 1, 0);
		}

		running = true;
		worker = new Thread(this, "AI6And Backlog");
		worker.start();
	}

	@Override
	protected void onPause() {
		GameEngine.getInstance().getActivity().clearCurrentActivity(this);
		// Closing on pause means the back log does not survive leaving the foreground; onDestroy
		// then stops the worker.
		finish();
		super.onPause();
	}

	@Override
	protected void onResume(){
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
		super.onResume();
	}

	@Override
	protected void onDestroy(){
		// The worker must stop before the fields below are set to null, because advance() uses
		// voiceManager and current.
		running = false;
		try {
			worker.join();
		} catch (InterruptedException e) {
			AppLogger.logThrowable(e);
		}
		setListAdapter(null);
		worker = null;
		voiceManager = null;
		adapter = null;
		entries = null;
		super.onDestroy();
	}

	/** リストの項目がクリックされた際に呼び出されるメソッド */
	@Override
	public synchronized void onItemClick(AdapterView parent, View view, int position, long id) {
		final BacklogItem item = (BacklogItem) adapter.getItem(position);
		voiceManager.stopTrack(0);
		index = 0;
		current = item;
		pending = true;
		String voice = item.getLine(index);
		// A line is played only when checkVoiceFlag accepts it; otherwise track 0 stays idle, so
		// advance moves past it on its next tick.
		if (GameSettings.checkVoiceFlag(voice)) {
			voiceManager.playTrack(voice, 0);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.backlog_close:
				finish();
				break;
		}
	}

	private synchronized boolean advance() {
		boolean result = false;
		if (running) {
			// Once track 0 is no longer active, the next line starts. Past the last line, playback
			// ends.
			if (pending && !voiceManager.isTrackActive(0)) {
				index++;
				if (current.getLineCount() > index) {
					final String voice = current.getLine(index);
					if (GameSettings.checkVoiceFlag(voice)) {
						voiceManager.playTrack(voice, 0);
					}
				} else {
					pending = false;
				}
			}
			result = true;
		}
		return result;
	}

	@Override
	public void run() {
		while (advance()) {
			AppUtils.sleepMillis(15);
		}
	}

}
