/*
 * A ListView that also listens to its rows' buttons, seek bars and radio groups and turns each
 * event into performItemClick, passing the view's Integer tag as position and its id as row id, so
 * one item-click handler sees every control change.
 */
package jp.evdavio.jokei3trial.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;

public class ConfigListBase extends ListView
implements OnClickListener, OnSeekBarChangeListener, OnCheckedChangeListener {

	public ConfigListBase(Context context) {
		super(context);
	}

	public ConfigListBase(Context context, AttributeSet attr) {
		super(context, attr);
	}

	@Override
	public void onCheckedChanged(RadioGroup group, int id) {
        // For a radio group, the id passed is the checked button's, not the group's; every control
        // needs an Integer tag, since a missing one fails on unboxing.
        performItemClick(group, (Integer) group.getTag(), id);
	}

	@Override
	public void onClick(View v) {
        performItemClick(v, (Integer) v.getTag(), v.getId());
	}

	@Override
	public void onProgressChanged(SeekBar progBar, int progress, boolean fromUser) {
        performItemClick(progBar, (Integer) progBar.getTag(), progBar.getId());
	}

	@Override
	public void onStartTrackingTouch(SeekBar progBar) {
        performItemClick(progBar, (Integer) progBar.getTag(), progBar.getId());
	}

	@Override
	public void onStopTrackingTouch(SeekBar progBar) {
        performItemClick(progBar, (Integer) progBar.getTag(), progBar.getId());
	}
}
