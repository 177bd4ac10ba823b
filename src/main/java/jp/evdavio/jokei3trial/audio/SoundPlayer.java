/*
 * Plays archive entries on one audio channel, optionally followed by a second entry that takes
 * over when the first ends, with volume fades driven by a background thread. playPair() prepares
 * the current player and, if asked, a next player, chaining them with setNextMediaPlayer on API 16
 * and later. onCompletion() hands over to the next player or replays the current one when looping
 * is on, and stops otherwise. The thread from start() calls advanceFade() every 15 ms while
 * playing or fading and every 200 ms while idle. Player fields and fade state are guarded by this
 * object's monitor.
 */
package jp.evdavio.jokei3trial.audio;

import android.media.MediaPlayer;
import android.os.Build;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.Archive;
import jp.evdavio.jokei3trial.common.ArchiveFileInfo;

public class SoundPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, Runnable {
	/**
	 * Phase values; isActive() treats anything above PHASE_IDLE as active, so their order matters.
	 */
	private static final int PHASE_IDLE = 0;
	private static final int PHASE_STEADY = 1;
	private static final int PHASE_FADE_IN = 2;
	private static final int PHASE_FADE_OUT = 3;
	private static final int NEXT_NONE = 0;
	private static final int NEXT_QUEUED = 1;
	private static final int NEXT_PLAYING = 2;
	
	private Archive source;
	private int channel;
	private Thread thread;
	private boolean running;
	private String currentPath;
	private String nextPath;
	private MediaPlayer currentPlayer;
	private MediaPlayer nextPlayer;
	/**
	 * When false any completion stops both players; when true, completion hands over to the queued
	 * next entry or replays the current one.
	 */
	private boolean looping;
	private boolean paused;
	/**
	 * Position in milliseconds taken by pause() and restored with seekTo in resume().
	 */
	private int pausedPosition;
	/**
	 * Volatile because run() reads it outside the monitor to choose its sleep interval.
	 */
	private volatile int phase;
	// 1 while a queued next player exists, 2 once the next entry is playing
	private volatile int nextState;
	private float fadeStep;
	/**
	 * Target level of fadeIn(); setMaxVolume() also applies it at once.
	 */
	private float maxVolume;
	/**
	 * Last level set; prepareSource() applies it to each newly prepared player, so a reopened
	 * player keeps the level.
	 */
	private float volume;
	
	public SoundPlayer(Archive archive, int channelIndex) {
		source = archive;
		channel = channelIndex;
	}
	
	/**
	 * checkAssets is true for new playback in playPair() and false when reopening in resume() and
	 * onCompletion().
	 */
	private ArchiveFileInfo openSource(String entryName, boolean checkAssets) {
		return source.getFileInfo(entryName, checkAssets);
	}
	
	/**
	 * Returns false on a null player or info, or on any failure after logging and showing the
	 * error. The stream can be closed once setDataSource returns, so it is closed on every path.
	 * Looping is left off because repeats are driven from onCompletion.
	 */
	private boolean prepareSource(MediaPlayer player, ArchiveFileInfo info) {
		if (player == null || info == null)
			return false;
		
		FileInputStream stream = null;
		try {
			stream = new FileInputStream(info.path);
			FileDescriptor fd = stream.getFD();
			if (fd != null) {
				player.reset();
				player.setDataSource(fd, info.offset, info.length);
				player.setLooping(false);
				player.setVolume(volume, volume);
				player.prepare();
				return true;
			}
		}
		catch (Exception e) {
			AppLogger.logThrowable(e);
			DialogUtil.showInfo("%s", e.toString());
		}
		finally {
			if (stream != null) {
				try { stream.close(); } catch (IOException ignored) { }
			}
		}
		return false;
	}
	
	/**
	 * Registers this object for completion and error events so onCompletion() can drive the
	 * handover; a null result, when the pool has no free slot, makes prepareSource() fail.
	 */
	private MediaPlayer acquirePlayer(boolean looping) {
		MediaPlayer player = PlayerPool.getInstance().acquire(this, looping);
		if (player != null) {
			player.setOnCompletionListener(this);
			player.setOnErrorListener(this);
		}
		return player;
	}
	
	private static void releasePlayer(MediaPlayer player) {
		if (player != null) {
			PlayerPool.getInstance().releasePlayer(player);
		}
	}
	
	/**
	 * Only the current player is changed; a queued next player keeps the level it had when
	 * prepared.
	 */
	private synchronized void applyVolume(float vol) {
		volume = vol;
		if (currentPlayer != null) {
			currentPlayer.setVolume(volume, volume);
		}
	}
	
	public final int getChannel() {
		return channel;
	}
	
	/**
	 * One fade tick. Returns false once running is cleared or another thread has been started,
	 * which ends run(). The step is 1/steps of full scale whatever maxVolume is: fadeOut(20) from
	 * 1.0 reaches 0 in 20 ticks, about 300 ms at 15 ms per tick, and from 0.5 in 10.
	 */
	private synchronized boolean advanceFade() {
		if (!running || thread != Thread.currentThread())
			return false;
		
		switch (phase) {
		case PHASE_FADE_IN:
			volume += fadeStep;
			if (volume >= maxVolume) {
				volume = maxVolume;
				phase = PHASE_STEADY;
			}
			applyVolume(volume);
			break;
		case PHASE_FADE_OUT:
			volume -= fadeStep;
			// At zero both players are stopped and released and the phase returns to idle, which
			// ends the fade.
			if (volume <= 0) {
				volume = 0;
				stopPlayers();
			} else {
				applyVolume(volume);
			}
			break;
		}
		return true;
	}
	
	/**
	 * Sets the level at once; a running fade continues from this value on its next tick.
	 */
	public final synchronized void setMaxVolume(float vol) {
		maxVolume = vol;
		applyVolume(maxVolume);
	}
	
	/**
	 * Ignored while idle; the step is taken from full scale, as in advanceFade().
	 */
	public final synchronized void fadeOut(int steps) {
		if (isActive()) {
			fadeStep = 1.0f / steps;
			phase = PHASE_FADE_OUT;
		}
	}
	
	/**
	 * Called by the pool when it takes one of this driver's players: losing the queued next player
	 * just drops it, while losing the current player stops everything. Any other player is
	 * ignored.
	 */
	public final synchronized void handlePlayerStopped(MediaPlayer player) {
		if (nextPlayer == player) {
			nextPlayer = null;
			releasePlayer(player);
		} else if (currentPlayer == player) {
			stopPlayers();
		}
	}
	
	/**
	 * The previous loop exits at its next tick, since this thread replaces it.
	 */
	public final void start(String threadName) {
		// Also stops current playback, so start() belongs before playPair(), not after it.
		stopThread();
		synchronized (this) {
			running = true;
			thread = new Thread(this, threadName);
			thread.start();
		}
	}

	/**
	 * Archive lookups happen before taking the lock, then any earlier playback is stopped. If the
	 * current entry cannot be found or prepared nothing plays; a failing next entry only drops the
	 * follow-up. The next player is acquired as looping so the pool puts it in a free slot rather
	 * than evicting the current player from this channel.
	 */
	public final void playPair(String currentEntry, String nextEntry) {
		ArchiveFileInfo currentInfo = openSource(currentEntry, true);
		ArchiveFileInfo nextInfo = nextEntry != null ? openSource(nextEntry, true) : null;
		
		synchronized (this) {
			stopPlayers();
			
			if (currentInfo != null) {
				MediaPlayer player = acquirePlayer(false);
				currentPlayer = player;
				if (prepareSource(currentPlayer, currentInfo)) {
					currentPath = currentEntry;
					if (nextInfo != null) {
						player = acquirePlayer(true);
						nextPlayer = player;
						if (prepareSource(nextPlayer, nextInfo)) {
							nextState = NEXT_QUEUED;
							nextPath = nextEntry;
							// Below API 16 there is no chaining; onCompletion() starts the next
							// player itself.
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								currentPlayer.setNextMediaPlayer(nextPlayer);
							}
						} else {
							releasePlayer(nextPlayer);
							nextPlayer = null;
						}
					}
					// A non-idle phase also switches the fade thread to 15 ms ticks.
					phase = PHASE_STEADY;
					currentPlayer.start();
				} else {
					releasePlayer(currentPlayer);
					currentPlayer = null;
				}
			}
		}
	}
	
	public final void setLooping(boolean loop) {
		looping = loop;
	}
	
	/**
	 * Drops the level to 0, then advanceFade() raises it by 1/steps of full scale each tick until
	 * maxVolume. Call it after playPair(), which sets the phase to steady and would override the
	 * fade-in.
	 */
	public final synchronized void fadeIn(int steps) {
		fadeStep = 1.0f / steps;
		applyVolume(0);
		phase = PHASE_FADE_IN;
	}

	public final void play(String entryName) {
		playPair(entryName, null);
	}
	
	/**
	 * True while steady or fading; stopPlayers(), a finished fade-out or a non-looping completion
	 * make it false.
	 */
	public final boolean isActive() {
		return phase > 0;
	}
	
	/**
	 * The run loop notices on its next tick, after up to 200 ms of sleep.
	 */
	public final void stopThread() {
		stopPlayers();
		synchronized (this) {
			running = false;
			thread = null;
		}
	}
	
	public final synchronized void stopPlayers() {
		phase = PHASE_IDLE;
		nextState = NEXT_NONE;
		if (currentPlayer != null) {
			releasePlayer(currentPlayer);
			currentPlayer = null;
		}
		if (nextPlayer != null) {
			releasePlayer(nextPlayer);
			nextPlayer = null;
		}
	}
	
	/**
	 * Releases players instead of pausing them. paused is set only if the current player was
	 * playing, so otherwise resume() does nothing. nextState and phase are kept, so resume() knows
	 * which entry to reopen.
	 */
	public synchronized void pause() {
		if (currentPlayer != null) {
			if (currentPlayer.isPlaying()) {
				paused = true;
				pausedPosition = currentPlayer.getCurrentPosition();
			}
			releasePlayer(currentPlayer);
			currentPlayer = null;
		}
		if (nextPlayer != null) {
			releasePlayer(nextPlayer);
			nextPlayer = null;
		}
	}
	
	public synchronized void resume() {
		if (!paused)
			return;
		
		paused = false;
		
		// A nextState of 2 means the follow-up had already taken over, so that entry is the one
		// reopened.
		String entry = nextState == NEXT_PLAYING ? nextPath : currentPath;
		currentPlayer = acquirePlayer(false);
		// Reopens without the asset check; if the entry cannot be prepared the channel is stopped.
		if (prepareSource(currentPlayer, openSource(entry, false))) {
			currentPlayer.seekTo(pausedPosition);
			// Only a still-queued follow-up is prepared again; once it has taken over nothing
			// comes after it.
			if (nextState == NEXT_QUEUED) {
				nextPlayer = acquirePlayer(true);
				if (prepareSource(nextPlayer, openSource(nextPath, false))) {
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						currentPlayer.setNextMediaPlayer(nextPlayer);
					}
				} else {
					releasePlayer(nextPlayer);
					nextPlayer = null;
				}
			}
			currentPlayer.start();
		} else {
			stopPlayers();
		}
	}
	
	@Override
	public synchronized void onCompletion(MediaPlayer player) {
		// Without looping the channel stops when the current entry ends, so a queued next entry
		// only plays in looping mode.
		if (!looping) {
			stopPlayers();
			return;
		}
		
		// First end of the current entry: the next player becomes current, reopened from nextPath
		// if it is missing. Below API 16 the player is moved into this channel's pool slot and
		// started here; on 16 and later the chained player has already started.
		if (nextState == NEXT_QUEUED) {
			releasePlayer(currentPlayer);
			currentPlayer = nextPlayer;
			if (currentPlayer == null) {
				currentPlayer = acquirePlayer(false);
				if (prepareSource(currentPlayer, openSource(nextPath, false))) {
					currentPlayer.start();
				} else {
					stopPlayers();
					return;
				}
			} else if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
				PlayerPool.getInstance().reassign(this, currentPlayer);
				currentPlayer.start();
			}
			nextPlayer = null;
			nextState = NEXT_PLAYING;
		} else {
			// With no queued follow-up, including after the handover, the entry that just ended is
			// replayed from the start.
			player.seekTo(0);
			player.start();
		}
	}

	/**
	 * Returning true marks the error as handled, so the player does not call onCompletion() for
	 * it.
	 */
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		return true;
	}
	
	@Override
	public void run() {
		while (advanceFade()) {
			AppUtils.sleepMillis(phase == PHASE_IDLE ? 200 : 15);
		}
	}
}
