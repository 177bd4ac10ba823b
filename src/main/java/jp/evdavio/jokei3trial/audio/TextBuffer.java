/*
 * Holds accumulated text, a list of string items and a name. Emptiness is judged by the text
 * alone, so a buffer holding only items still counts as empty.
 */
package jp.evdavio.jokei3trial.audio;

import java.util.ArrayList;

public final class TextBuffer {
	private final StringBuilder text = new StringBuilder();
	private final ArrayList items = new ArrayList();
	private String name;
	
	public final void clear() {
		text.setLength(0);
		items.clear();
		name = null;
	}

	public final void appendText(String str) {
		text.append(str);
	}
	
	public final String getText() {
		return text.toString();
	}
	
	public final void addItem(String item) {
		items.add(item);
	}
	
	public final boolean isEmpty() {
		return text.length() == 0;
	}
	
	public final boolean hasItems() {
		return items.size() != 0;
	}
	
	public final ArrayList getItems() {
		return items;
	}
}
