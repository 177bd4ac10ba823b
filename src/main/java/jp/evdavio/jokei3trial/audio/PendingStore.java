package jp.evdavio.jokei3trial.audio;

import jp.evdavio.jokei3trial.common.Archive;

/**
 * This holds one deferred sound name so that applyPending can play it later.
 */
public final class PendingStore extends SoundPlayer {
	private boolean pending;
	private String pendingText;
	private boolean locked;

	public PendingStore(Archive archive, int sound_count) {
		super(archive, sound_count);
	}

	public void defer(String text) {
		pending = true;
		pendingText = text;
	}

	public void loadPlain(String id) {
		super.start(id);
	}

	public void loadKeyed(String id) {
		// Names that splitSoundNames splits are played as a pair; others are played alone.
		String[] parts = PlayerPool.splitSoundNames(id);
		if (parts != null)
			super.playPair(parts[0], parts[1]);
		else
			super.play(id);
	}

	/**
	 * This only reports whether a request is pending.
	 */
	public boolean advanceFade() {
		return pending;
	}

	public String getPendingText() {
		return pendingText;
	}

	public void clearPending() {
		pending = false;
		pendingText = "";
	}

	public void reset() {
		super.stopThread();
	}

	public void applyPending() {
		if (!pending) {
			return;
		}
		loadKeyed(pendingText);
		// The request is cleared after playing, so it runs once.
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
