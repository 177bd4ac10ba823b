/*
 * Shares four MediaPlayer slots among SoundPlayer drivers; each slot records its player, the
 * driver that owns it and whether it was acquired with the looping flag. A driver asks acquire()
 * for a player on its own channel, hands it back with releasePlayer(), and calls reassign() to
 * move a player into its channel. When a slot is taken over, the previous owner is told through
 * handlePlayerStopped() so it can drop its reference. Slot changes are synchronized on the pool.
 */
package jp.evdavio.jokei3trial.audio;

import android.media.MediaPlayer;
import android.os.Build;

import java.util.TreeSet;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class PlayerPool {
	private final PoolListener listener = new PoolListener(this);
	private final MediaPlayer[] players = new MediaPlayer[4];
	private final SoundPlayer[] owners = new SoundPlayer[4];
	private final boolean[] loopFlags = new boolean[4];
	
	/**
	 * Matches names that are exactly two digits from 02 to 29 followed by .ogg, tested against the
	 * lower-cased name.
	 */
	private static final Pattern splitPattern = Pattern.compile("(0[2-9]|[12]\\d)\\.ogg");
	/**
	 * Extra lower-case names that are also split into _1 and _2 parts.
	 */
	private static final TreeSet knownNames = new TreeSet();
	
	// Returns the two part names of a split sound on pre-ICS devices, or null.
	public static String[] splitSoundNames(String sourceName) {
		// On API 14 and later no name is split.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			return null;
		
		String lowerName = sourceName.toLowerCase();
		Matcher matcher = splitPattern.matcher(lowerName);
		
		// For 07.ogg this yields 07_1.ogg and 07_2.ogg; for a listed name the extension is dropped
		// before the suffix is added.
		if (matcher.matches()) {
			return new String[] {
				new StringBuilder(matcher.group(1)).append("_1.ogg").toString(),
				new StringBuilder(matcher.group(1)).append("_2.ogg").toString()
			};
		}
		else if (knownNames.contains(lowerName)) {
			int dotIndex = lowerName.lastIndexOf('.');
			if (dotIndex != -1) {
				lowerName = lowerName.substring(0, dotIndex);
			}
			return new String[] {
				new StringBuilder(lowerName).append("_1.ogg").toString(),
				new StringBuilder(lowerName).append("_2.ogg").toString()
			};
		}
		return null;
	}
	
	static {
		knownNames.add("j3se02dl.ogg");
	    knownNames.add("j3se02hl.ogg");
	    knownNames.add("j3se05al.ogg");
	    knownNames.add("j3se05bl.ogg");
	    knownNames.add("j3se15l.ogg");
	    knownNames.add("j3se20al.ogg");
	    knownNames.add("j3se20l.ogg");
	    knownNames.add("j3se21l.ogg");
	    knownNames.add("j3se25bl.ogg");
	    knownNames.add("j3se31al.ogg");
	    knownNames.add("j3se31bl.ogg");
	    knownNames.add("j3se31cl.ogg");
	    knownNames.add("j3se44al.ogg");
	    knownNames.add("j3se48l.ogg");
	}
	
	public static PlayerPool getInstance() {
		return PoolHolder.instance;
	}
	
	/**
	 * Records owner and loop flag for the slot and installs the shared listener on the new player.
	 */
	private MediaPlayer createPlayer(SoundPlayer driver, int channel, boolean loop) {
		owners[channel] = driver;
		loopFlags[channel] = loop;
		players[channel] = new MediaPlayer();
		players[channel].setOnPreparedListener(listener);
		players[channel].setOnVideoSizeChangedListener(listener);
		return players[channel];
	}

	/**
	 * Picks the slot. An empty own channel is used directly. A non-looping request, or a channel
	 * already holding a looping player, evicts the current owner after notifying it. A looping
	 * request on a channel with a non-looping player takes the first free slot instead and returns
	 * null when all four are taken.
	 */
	public final synchronized MediaPlayer acquire(SoundPlayer driver, boolean looping) {
		MediaPlayer player = null;
		
		int channel = driver.getChannel();
		if (players[channel] == null) {
			player = createPlayer(driver, channel, looping);
		}
		else if (!looping || loopFlags[channel]) {
			SoundPlayer prevDriver = owners[channel];
			MediaPlayer oldPlayer = players[channel];
			// The owner may release the old player through releasePlayer() from inside this call,
			// which works because Java monitors are reentrant; the slot is overwritten either way.
			prevDriver.handlePlayerStopped(oldPlayer);
			player = createPlayer(driver, channel, looping);
		}
		else {
			for (int i = 0; i < players.length; ++i) {
				if (players[i] == null) {
					player = createPlayer(driver, i, looping);
					break;
				}
			}
		}
		
		return player;
	}
	
	/**
	 * Stops and releases the player, then clears the slot holding it; a player in no slot is still
	 * stopped and released.
	 */
	public final synchronized void releasePlayer(MediaPlayer player) {
		player.stop();
		player.release();
		for (int i = 0; i < players.length; ++i) {
			if (players[i] == player) {
				players[i] = null;
				owners[i] = null;
				return;
			}
		}
	}
	
	/**
	 * Moves a player into the driver's channel slot: its old slot is emptied, any different player
	 * already in the target slot is reported to its owner as stopped, and the slot is marked
	 * non-looping. Does nothing if the player is in no slot.
	 */
	public final synchronized void reassign(SoundPlayer driver, MediaPlayer player) {
		int index = driver.getChannel();
		for (int i = 0; i < players.length; ++i) {
			if (players[i] == player) {
				if (i != index) {
					players[i] = null;
					owners[i] = null;
				}
				if (players[index] != null && players[index] != player) {
					owners[index].handlePlayerStopped(players[index]);
				}
				owners[index] = driver;
				loopFlags[index] = false;
				players[index] = player;
				return;
			}
		}
	}
}
