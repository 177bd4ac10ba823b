/*
 * Feeds BacklogItem objects into a list: each row shows the item's text and one of two icons,
 * chosen by whether the item holds any lines, and only rows whose item has lines can be selected.
 * Row views are reused through a BacklogViewHolder stored as each view's tag.
 */
package jp.evdavio.jokei3trial.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

import jp.evdavio.jokei3trial.R;

final class BacklogAdapter extends ArrayAdapter {

	/**
	 * Resource id 0 is passed because getView inflates every row itself from the item's own layout
	 * id.
	 */
	public BacklogAdapter(Context context, List list) {
		super(context, 0, list);
		this.inflater = (LayoutInflater)context.getApplicationContext()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	/**
	 * A row is disabled, and ignores clicks, when its item holds no lines or when there is no item
	 * at that position.
	 */
	@Override
	public final boolean isEnabled(int position) {
		BacklogItem item = (BacklogItem)this.getItem(position);
		if (item != null)
			return item.hasLines();
		else
			return false;
	}

	@Override
	public final View getView(int position, View view, ViewGroup parent) {
		BacklogItem item = (BacklogItem)this.getItem(position);
		BacklogViewHolder viewHolder;
		if (view == null) {
			view = this.inflater.inflate(item.getLayoutId(), null);
			viewHolder = new BacklogViewHolder();
			viewHolder.textView = (TextView)view.findViewById(R.id.backlog_text);
			viewHolder.imageView = (ImageView)view.findViewById(R.id.backlog_image);
			view.setTag(viewHolder);
		} else {
			viewHolder = (BacklogViewHolder)view.getTag();
		}
		if (item != null) {
			viewHolder.textView.setText(item.getText());
			if (item.hasLines())
				viewHolder.imageView.setImageResource(R.drawable.ic_backlog_0);
			else
				viewHolder.imageView.setImageResource(R.drawable.ic_backlog_2);
		}
		return view;
	}

	private LayoutInflater inflater;
}
