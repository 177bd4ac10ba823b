/*
 * Extends SoundPlayer with one deferred play request and a lock that keeps pause and resume from
 * reaching the player. defer records a name, applyPending later plays it through playEntry and
 * clears it, and discard stops the players and drops the request.
 */
package jp.evdavio.jokei3trial.audio;

import jp.evdavio.jokei3trial.common.Archive;

public final class PendingStore extends SoundPlayer {
	private boolean pending;
	private String pendingName;
	private boolean locked;

	public PendingStore(Archive archive, int channel) {
		super(archive, channel);
	}

	public void defer(String name) {
		pending = true;
		pendingName = name;
	}

	public void startThread(String threadName) {
		super.start(threadName);
	}

	/**
	 * When splitSoundNames returns parts, the first two are played as a pair; otherwise the whole
	 * name is played alone.
	 */
	public void playEntry(String name) {
		String[] parts = PlayerPool.splitSoundNames(name);
		if (parts != null)
			super.playPair(parts[0], parts[1]);
		else
			super.play(name);
	}

	public boolean hasPending() {
		return pending;
	}

	public String getPendingName() {
		return pendingName;
	}

	public void clearPending() {
		pending = false;
		pendingName = "";
	}

	public void reset() {
		super.stopThread();
	}

	public void applyPending() {
		if (!pending) {
			return;
		}
		playEntry(pendingName);
		clearPending();
	}

	public void discard() {
		super.stopPlayers();
		clearPending();
	}

	/**
	 * While locked, pause() and resume() leave this store alone, so the activity's onStop and
	 * onStart do not touch a sample the settings screen plays.
	 */
	public synchronized void setLocked(boolean lock) {
		locked = lock;
	}

	@Override
	public synchronized void pause() {
		if (!locked)
			super.pause();
	}

	@Override
	public synchronized void resume() {
		if (!locked)
			super.resume();
	}
}
