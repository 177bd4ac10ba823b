/*
 * Fills the save/load screen's list rows. getView builds or reuses a SlotView holder for each row
 * and computes the row's absolute slot from the activity's selected index. It then reads that
 * slot's record from the engine's game state and shows a label, timestamp, title and thumbnail.
 * Holders are kept by row position in a synchronized list, so getSlot, clearSlots and isEnabled
 * can reach rows already drawn.
 */
package jp.evdavio.jokei3trial.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.GregorianCalendar;

import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.fade.SaveData;

public final class SaveLoadAdapter extends BaseAdapter
{
	//--------
	// fields
	private final SaveLoadActivity activity;
	/**
	 * One holder per row position, starting as 20 nulls so getView can set by position without
	 * growing the list.
	 */
	private final ArrayList slots;

	public SaveLoadAdapter(SaveLoadActivity activity)
	{
		this.activity = activity;
		this.slots = new ArrayList();
		for (int i=0; i<20; i++) slots.add(null);
	}

	public final synchronized SlotView getSlot(int index_)
	{
		return (SlotView)slots.get(index_);
	}

	public final synchronized void clearSlots()
	{
		final ArrayList slots_ = slots;
		for (int i=0; i<slots_.size(); i++)
		{
			final SlotView slot = (SlotView)slots_.get(i);
			// Drops each row's drawable and recycles its bitmap; holders stay in the list.
			if (slot != null) slot.setThumbnail(null, null);
		}
	}

	//------------------------
	// implements BaseAdapter
	//------------------------

	public final int getCount()
	{
		// Row count comes from the activity's page size, not from the size of the slots list.
		return activity.getPageSize();
	}

	public final Object getItem(int index_)
	{
		return getSlot(index_);
	}

	public final long getItemId(int index_)
	{
		return index_;
	}

	/**
	 * Synchronized on the same lock as getSlot and clearSlots, so the holder list is not read
	 * while a row is being rebuilt.
	 */
	public final synchronized View getView(int index_, View convertView_, ViewGroup parent_)
	{
		//---- slot view
		final SlotView slot;
		// A new view gets a fresh holder stored as its tag; a recycled view brings back the holder
		// it already had.
		if (convertView_ == null)
		{
			// create view
			final LayoutInflater inflater = activity.getLayoutInflater();
			convertView_ = inflater.inflate(R.layout.saveload_item, null);
			slot = new SlotView();
			slot.root = convertView_;
			slot.dateText = (TextView)convertView_.findViewById(R.id.saveload_date);
			slot.bodyText = (TextView)convertView_.findViewById(R.id.saveload_text);
			slot.thumbnail = (ImageView)convertView_.findViewById(R.id.saveload_image);
			// set view model
			convertView_.setTag(slot);
		}
		else
		{
			// get view model
			slot = (SlotView)convertView_.getTag();
		}

		//---- data
		final int slotIndex = activity.getSlotOffset() + index_;
		final int currentSlot = activity.getSavedSlot();

		//---- view component
		final Resources res = activity.getResources();

		// flag
		final int selectedIndex = activity.getSelectedIndex();
		// The row is highlighted when its absolute slot equals the activity's saved slot.
		final boolean highlightFlag = (slotIndex == currentSlot);

		//---- set data
		// read data
		final int newSaveSlot = SaveLoadActivity.computeSlotOffset(selectedIndex) + index_;
		// Reloads only when this holder shows a different slot or its highlight changed, so a
		// reused view showing the same slot keeps its text and bitmap.
		if ((slot.savedIndex != newSaveSlot) || (slot.highlighted != highlightFlag))
		{
			// set highlighted
			slot.highlighted = highlightFlag;
	
			final DataBlock gameState = GameEngine2.getInstance().getGameState();
			// Example: offset 20 and row 3 give newSaveSlot 23 and slotNumber 24, shown as "024".
			// readSlot receives storedSlot - 1, so storedSlot is counted from 1.
			final int slotNumber = newSaveSlot + 1;
			final int storedSlot = SaveData.resolveSlot(gameState, slotNumber);
			slot.savedIndex = newSaveSlot;
			SaveData.readSlot(gameState, storedSlot - 1, slot.saveData);

			// view
			try
			{
				final String slotPrefix;
				// Below index 5 rows are numbered with three digits. Otherwise rows are labelled
				// relative to row 0, which reads "最新", and row 2 reads "2個前".
				if (selectedIndex < 5)
				{
					slotPrefix = String.format("%03d", slotNumber);
				}
				else if (index_ != 0)
				{
					slotPrefix = String.format("%d個前", index_);
				}
				else
				{
					slotPrefix = "最新";
				}

				// load image file
				final boolean used = slot.saveData.isUsed();
				final String filename;
				final String dateText;
				final String bodyText;
				if (used)
				{
					// dynamic
					dateText = String.format("%s: %s",
							slotPrefix,
							(new GregorianCalendar(
									slot.saveData.year,
									slot.saveData.month,
									slot.saveData.day,
									slot.saveData.hour,
									slot.saveData.minute,
									slot.saveData.second)).getTime().toLocaleString());
					bodyText = new String(slot.saveData.title);
					// bitmap
					filename = GameSettings.thumbnailFileName(storedSlot);
				}
				else
				{
					// static
					dateText = slotPrefix;
					bodyText = "";
					// bitmap
					filename = null;
				}

				// set text
				slot.dateText.setText(dateText);
				slot.bodyText.setText(bodyText);

				// colorize: yellow for the highlighted used slot, white otherwise
				if (used && highlightFlag)
				{
					// Yellow only for a used slot that is also highlighted.
					slot.dateText.setTextColor(Color.YELLOW);
					slot.bodyText.setTextColor(Color.YELLOW);
				}
				else
				{
					slot.dateText.setTextColor(Color.WHITE);
					slot.bodyText.setTextColor(Color.WHITE);
				}

				// set bitmap
				slot.setThumbnail(null, null);
				// decodeFile returns null when the file cannot be decoded, and setThumbnail then
				// leaves the image empty.
				slot.setThumbnail(res, used ? BitmapFactory.decodeFile(filename) : BitmapFactory.decodeResource(res, R.drawable.saveload_nodata));
			}
			catch (Throwable th)
			{
				// savedIndex is already updated, so after a failure the row is not reloaded until
				// its slot or highlight changes.
				AppLogger.logThrowable(th);
			}
		}

		//---- set up view
		slots.set(index_, slot);
		return convertView_;
	}

	//----------------------
	// implements ListAdapter
	//----------------------

	public final boolean isEnabled(int index_)
	{
		// Outside mode 0, rows that have not been drawn have no holder and are disabled.
		return (activity.getMode() == 0) ? true : ((getSlot(index_) == null) ? false : getSlot(index_).saveData.isUsed());
	}

}
