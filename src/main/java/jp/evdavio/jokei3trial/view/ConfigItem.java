/*
 * Holds the settings bound to one row of the configuration list: the layout resource id that picks
 * the row's widgets, its title and slider end labels, an optional touch listener, and up to nine
 * PrefValue slots read by index. The setters return the same instance so a row can be built in one
 * chained expression.
 */
package jp.evdavio.jokei3trial.view;

import android.content.res.Resources;

import jp.evdavio.jokei3trial.common.PrefValue;

public final class ConfigItem {
	/**
	 * Fixed at nine slots; an index outside 0..8 throws, and reading a level from a slot never set
	 * dereferences null.
	 */
	private final PrefValue[] values;
	private final Resources resources;

	private int layout = 0;
	private String text = "";
	private String minLabel = "min";
	private String maxLabel = "max";
	private ConfigTouchListener touchListener;

	public ConfigItem(Resources resources) {
		values = new PrefValue[9];
		this.resources = resources;
	}

	public final int getLayout() {
		return layout;
	}

	public final ConfigItem setTitle(String text) {
		this.text = text;
		return this;
	}

	public final ConfigItem setLayout(int layout) {
		this.layout = layout;
		return this;
	}

	public final ConfigItem setPref(int index, PrefValue value) {
		values[index] = value;
		return this;
	}

	public final ConfigItem setMinLabel(String minLabel) {
		this.minLabel = minLabel;
		return this;
	}

	public final ConfigItem setTouchListener(ConfigTouchListener listener) {
		this.touchListener = listener;
		return this;
	}

	public final ConfigItem setMaxLabel(String maxLabel) {
		this.maxLabel = maxLabel;
		return this;
	}

	public final PrefValue getPref(int index) {
		return values[index];
	}

	public final int getValueLevel(int index) {
		return values[index].getValue();
	}

	public final String getText() {
		return text;
	}

	public final String getMinLabel() {
		return minLabel;
	}

	public final String getMaxLabel() {
		return maxLabel;
	}

	public final int getColor(int resId) {
		return resources.getColor(resId);
	}

	// Color channels are stored in the range 0..148 and scaled to 0..255
	public final int getRed() {
		// Integer division truncates, so a level of 74 gives 255*74/148 = 18870/148 = 127, while
		// 148 gives 255 and 0 gives 0.
		return 255 * getValueLevel(0) / 148;
	}

	public final int getGreen() {
		return 255 * getValueLevel(1) / 148;
	}

	public final int getBlue() {
		return 255 * getValueLevel(2) / 148;
	}

	// The stored value is a transparency level, so it is inverted for alpha
	public final int getAlpha() {
		// A stored 0 yields alpha 255 (opaque) and 148 yields 0 (fully transparent).
		return 255 * (148 - getValueLevel(3)) / 148;
	}

	public final ConfigTouchListener getTouchListener() {
		return touchListener;
	}
}
