/*
 * Holds one save/load row's views and the slot record last read into it. savedIndex -1 makes the
 * adapter's first getView load data. setThumbnail swaps the image drawable and recycles the bitmap
 * of the drawable it replaced.
 */
package jp.evdavio.jokei3trial.view;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import jp.evdavio.jokei3trial.fade.SaveSlot;

public final class SlotView
{
	//---------
	// fields
	public View root;
	public int  savedIndex = -1;
	public boolean highlighted = false;

	public TextView dateText;
	public TextView bodyText;

	public ImageView thumbnail;

	public final SaveSlot saveData = new SaveSlot();

	public final void setThumbnail(Resources res_, Bitmap bmp_)
	{
		final ImageView thumbnailView_ = thumbnail;
		// The old drawable is captured before the swap, so its bitmap is recycled only after the
		// view stops showing it.
		final Drawable oldBD_ = thumbnailView_.getDrawable();
		if (bmp_ == null)
		{
			thumbnailView_.setImageDrawable(null);
		}
		else
		{
			final BitmapDrawable newBD_ = new BitmapDrawable(res_, bmp_);
			thumbnailView_.setImageDrawable(newBD_);
		}
		// release the bitmap of the replaced drawable
		if (oldBD_ instanceof BitmapDrawable) ((BitmapDrawable)oldBD_).getBitmap().recycle();
	}
}
