/*
 * Listener installed on every pooled player for prepare and video-size events; both callbacks have
 * empty bodies.
 */
package jp.evdavio.jokei3trial.audio;

import android.media.MediaPlayer;

final class PoolListener implements MediaPlayer.OnPreparedListener, MediaPlayer.OnVideoSizeChangedListener {
	final PlayerPool pool;
	
	PoolListener(PlayerPool pool) {
		this.pool = pool;
	}
	
	@Override
	public final void onPrepared(MediaPlayer mp) {
	}
	
	@Override
	public final void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
	}
}
