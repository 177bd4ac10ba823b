/*
 * Caches a row's text and image views; kept as the row's tag.
 */
package jp.evdavio.jokei3trial.view;

import android.widget.ImageView;
import android.widget.TextView;

public final class BacklogViewHolder {
	public TextView textView = null;
	public ImageView imageView = null;
}
