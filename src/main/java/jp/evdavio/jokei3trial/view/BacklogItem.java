/*
 * Holds one backlog row: its display text, a list of lines that only grows through addLines, and
 * the layout id an adapter inflates for it; the layout id stays 0 until resetLayout is called.
 */
package jp.evdavio.jokei3trial.view;

import java.util.ArrayList;

import jp.evdavio.jokei3trial.R;

public final class BacklogItem
{
	public final int getLayoutId() {
		return this.layoutId;
	}

	public final void resetLayout() {
		this.layoutId = R.layout.backlog_item;
	}

	public final String getText() {
		return this.text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	/**
	 * Throws for any index outside 0 to getLineCount() - 1.
	 */
	public final String getLine(int index) {
		return (String)this.lines.get(index);
	}

	public final boolean hasLines() {
		return this.lines.size() != 0;
	}

	public final int getLineCount() {
		return this.lines.size();
	}

	@SuppressWarnings("unchecked")
	public final void addLines(ArrayList lines) {
		this.lines.addAll(lines);
	}

	private int layoutId;
	private String text;
	@SuppressWarnings("unchecked")
	private final ArrayList lines = new ArrayList();
}
