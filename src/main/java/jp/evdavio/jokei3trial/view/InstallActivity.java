/*
 * Shows an install progress screen and runs an InstallTask while it is in the foreground. The
 * static InstallInfo passed to setInstallInfo is read in onResume, where a new task is built with
 * this activity and started; onPause cancels and drops it, so every pause and resume restarts the
 * task. A back press released without being cancelled asks the running task to stop. While
 * resumed, the activity is registered with the engine as the current activity, and each lifecycle
 * callback flushes the debug log first.
 */
package jp.evdavio.jokei3trial.view;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.cache.InstallInfo;
import jp.evdavio.jokei3trial.debug.DebugLog;

public class InstallActivity extends Activity
{
	/**
	 * These return the progress widgets found in onCreate; they are null before it runs and stay
	 * null if it failed before finding them.
	 */
	public final TextView getCountView() {
		return this.countView;
	}

	public final TextView getSpeedView() {
		return this.speedView;
	}

	public final TextView getRemainingView() {
		return this.remainingView;
	}

	public final ProgressBar getProgressBar() {
		return this.progressBar;
	}

	/**
	 * Must be called before onResume, since every task built there reads this shared static value.
	 */
	public static void setInstallInfo(InstallInfo info) {
		installInfo = info;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		DebugLog.flush();
		super.onCreate(savedInstanceState);
		try {
			// Window format, flags and the no-title feature are set before setContentView, because
			// Android requires window features to be requested before content is added.
			Window window = this.getWindow();
			window.setFormat(PixelFormat.RGBA_8888);
			window.addFlags(WindowManager.LayoutParams.FLAG_DITHER);
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
			window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
			this.requestWindowFeature(Window.FEATURE_NO_TITLE);
			this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			GameEngine.getInstance().getActivity().setCurrentActivity(this);
			// The result defaults to cancelled, with an empty intent.
			this.setResult(Activity.RESULT_CANCELED, this.resultIntent);
			LayoutInflater inflater = this.getLayoutInflater();
			View layoutView = inflater.inflate(R.layout.install_develop, null);
			// The background is decoded at full 32-bit colour, then drawn dithered and centred.
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inPreferredConfig = Bitmap.Config.ARGB_8888;
			final Resources resources = this.getResources();
			Bitmap bitmap = BitmapFactory.decodeResource(resources,
					R.drawable.install, options);
			BitmapDrawable bitmapDrawable = new BitmapDrawable(bitmap);
			bitmapDrawable.setDither(true);
			bitmapDrawable.setGravity(Gravity.CENTER);
			layoutView.setBackgroundDrawable(bitmapDrawable);
			this.setContentView(layoutView);
			this.countView = (TextView) this.findViewById(R.id.textViewCount);
			this.speedView = (TextView) this.findViewById(R.id.textViewSpeed);
			this.remainingView = (TextView) this.findViewById(R.id.textViewRemaining);
			this.progressBar = (ProgressBar) this.findViewById(R.id.progressBarTotal);
			this.abortButton = (Button) this.findViewById(R.id.buttonAbort);
			// Placeholder texts shown before any progress values are written.
			this.countView.setText("");
			this.speedView.setText("-.-- KB/sec");
			this.remainingView.setText("残り - 分 - 秒");
			this.abortButton.setOnClickListener(new InstallClickListener(this));
		} catch (Exception ex) {
			AppLogger.logThrowableWithMessage(ex, "InstallActivityの初期化に失敗しました");
			this.finish(); // 失敗した場合はここで終了
		}
	}

	@Override
	protected void onDestroy() {
		DebugLog.flush();
		super.onDestroy();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The first back press is only tracked and consumed, so the decision is made on release;
		// repeated presses go to the default handling.
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			if (event.getRepeatCount() == 0) {
				event.startTracking();
				return true;
			}
			break;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Only a tracked, uncancelled release asks the task to stop; the key is consumed and
			// the activity is not closed here.
			if (event.isTracking() && !event.isCanceled()) {
				if (keyCode == KeyEvent.KEYCODE_BACK)
					installTask.requestStop();
				return true;
			}
			break;
		}
		return super.onKeyUp(keyCode, event);
	}

	@Override
	protected void onPause() {
		DebugLog.flush();
		// The task is cancelled and dropped on every pause. onResume always builds a fresh one
		// with the same installInfo.
		installTask.cancel(true);
		installTask = null;
		GameEngine.getInstance().getActivity().clearCurrentActivity(this);
		super.onPause();
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		DebugLog.flush();
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		DebugLog.flush();
		this.installTask = new InstallTask(this, installInfo);
		installTask.execute();
		super.onResume();
		// Registration is repeated on each resume because onPause clears it.
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		DebugLog.flush();
		super.onSaveInstanceState(outState);
	}

	@Override
	protected void onStart() {
		DebugLog.flush();
		super.onStart();
	}

	@Override
	protected void onStop() {
		DebugLog.flush();
		super.onStop();
	}

	private static InstallInfo installInfo;
	private TextView countView;
	private TextView speedView;
	private TextView remainingView;
	private ProgressBar progressBar;
	private Button abortButton;
	/**
	 * Replaced on each resume; null between onPause and the next onResume.
	 */
	InstallTask installTask;
	private Intent resultIntent = new Intent();
}
