/*
 * Ring of reusable TextBuffer objects with a cursor. fill() creates them, and rewind() empties
 * them and puts the cursor before the first. advance() steps forward, recycling the oldest buffer
 * once the cursor runs off the end, so the newest entry stays last. current() needs at least one
 * successful advance() after rewind(), since index -1 throws.
 */
package jp.evdavio.jokei3trial.audio;

import java.util.LinkedList;

public final class BufferQueue {
	private final LinkedList buffers = new LinkedList();
	private int cursor = -1;
	
	public final void clear() {
		buffers.clear();
	}
	
	public final void fill(int count) {
		buffers.clear();
		for (int i = 0; i < count; ++i) {
			buffers.add(new TextBuffer());
		}
	}
	
	public final TextBuffer get(int index) {
		return (TextBuffer) buffers.get(index);
	}
	
	public final void rewind() {
		cursor = -1;
		for (Object item : buffers) {
			((TextBuffer)item).clear();
		}
	}
	
	public final boolean advance() {
		if (buffers.size() == 0) {
			return false;
		}
		++cursor;
		// At the end the first buffer is cleared and moved to the tail, and the cursor stays on
		// it: with 3 buffers, the fourth advance leaves the cursor at 2 on the recycled buffer.
		if (cursor == buffers.size()) {
			TextBuffer oldest = (TextBuffer) buffers.removeFirst();
			oldest.clear();
			buffers.addLast(oldest);
			cursor = buffers.size() - 1;
		}
		return true;
	}
	
	public final int size() {
		return buffers.size();
	}
	
	public final int countNonEmpty() {
		int count = 0;
		for (Object item : buffers) {
			TextBuffer buffer = (TextBuffer)item;
			if (!buffer.isEmpty()) ++count;
		}
		return count;
	}
	
	public final boolean allEmpty() {
		for (Object item : buffers) {
			TextBuffer buffer = (TextBuffer)item;
			if (!buffer.isEmpty()) return false;
		}
		return true;
	}
	
	public final TextBuffer current() {
		return (TextBuffer) buffers.get(cursor);
	}
	
	/**
	 * True only on the first buffer, not at the -1 position left by rewind().
	 */
	public final boolean atStart() {
		return cursor == 0;
	}
	
	/**
	 * Undoes the last advance: the current buffer is cleared and the cursor steps back one. Does
	 * nothing while the cursor is still at -1.
	 */
	public final void backtrack() {
		if (cursor < 0) {
			return;
		}
		((TextBuffer) buffers.get(cursor)).clear();
		--cursor;
	}
}
