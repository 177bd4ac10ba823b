package jp.evdavio.jokei3trial.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import android.widget.TextView;

import jp.evdavio.jokei3trial.R;

final class ConfigTabView extends FrameLayout {
	public ConfigTabView(Context context, String title, int paddingMode) {
		super(context);

		final LayoutInflater inflater = (LayoutInflater)context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflating with this as root attaches the tab layout inside this frame.
		TextView titleView = (TextView)inflater.inflate(R.layout.config_tabwidget, this)
				.findViewById(R.id.conf_tab_title);
		titleView.setText(title);
		// paddingMode picks the horizontal padding in pixels: 1 pads both sides, 2 only the right, 3
		// only the left. 0 clears the padding, and other values leave it unchanged.
		switch (paddingMode) {
		case 0:
			this.setPadding(0, 0, 0, 0);
			break;
		case 1:
			this.setPadding(2, 0, 2, 0);
			break;
		case 2:
			this.setPadding(0, 0, 2, 0);
			break;
		case 3:
			this.setPadding(2, 0, 0, 0);
			break;
		default:
			break;
		}
	}
}
