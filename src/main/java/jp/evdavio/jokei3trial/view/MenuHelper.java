package jp.evdavio.jokei3trial.view;

import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.Menu;
import android.view.MenuItem;

import java.util.Map;
import java.util.TreeMap;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.ScreenController;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.common.BitFlags;

/**
 * This {@code MenuHelper} class provides the support mechanism
 * for the Activity Menu.
 */
public final class MenuHelper
{
	/**
	 * Raw map from menu item id to icon resource. addMenuItem fills it, and updateMenu reads it to
	 * rebuild tinted icons.
	 */
	private final Map iconByItem = new TreeMap();

	/**
	 * Add a new menu to the Activity Menu.
	 * 
	 * @param menu
	 * 		Target menu.
	 * @param itemId
	 * 		Menu item id.
	 * @param title
	 * 		Menu title.
	 * @param checkable
	 * 		Whether the menu is checkable or not.
	 * @param icon
	 * 		Menu icon.
	 */
	@SuppressWarnings("unchecked")
	private void addMenuItem(final Menu menu, 
							 final int itemId, 
							 final String title, 
							 final boolean checkable, 
							 final int icon)
	{
		MenuItem item = menu.add(0, itemId, 0, title);
		// -1 means no icon. Such items stay out of the map and are never tinted.
		if (icon != -1)
		{
			item.setIcon(icon);
			this.iconByItem.put(itemId, icon);
		}
		item.setCheckable(checkable);
	}

	/**
	 * Returns whether the menu is enabled or not.
	 * 
	 * @param menuItemId
	 * 		Menu item id.
	 * 
	 * @return
	 * 		{@code true} if menu is enabled.
	 */
	private static boolean isItemEnabled(final int menuItemId)
	{
		// Ids not handled below stay enabled.
		boolean value = true;
		GameEngine2 engine = GameEngine2.getInstance();
		DataBlock data = engine.getGameState();
		ScreenController screenController = engine.getScreenController();
		BitFlags modalFlags = screenController.getModalFlags();

		switch (menuItemId)
		{
			case 1:
			case 8:
				value = engine.testFlag(4) &&
						screenController.isActive() &&
						!modalFlags.hasFlag(8) &&
						!modalFlags.hasFlag(16) &&
						!modalFlags.hasFlag(128) &&
						!modalFlags.hasFlag(256) &&
						data.primary.get(51).getNumber() == 0 &&
						data.primary.get(69).getNumber() == 0;
				break;
			case 2:
				value = data.primary.get(57).getNumber() != 0;
				// Q.Load also needs the Load conditions below.
			case 9:
				value = engine.testFlag(4) &&
						!modalFlags.hasFlag(8) &&
						!modalFlags.hasFlag(16) &&
						!modalFlags.hasFlag(128) &&
						!modalFlags.hasFlag(256) &&
						data.primary.get(51).getNumber() == 0 &&
						data.primary.get(53).getNumber() != 0 &&
						data.primary.get(69).getNumber() == 0 &&
						value;
				break;
			case 3:
				value = engine.testFlag(4) && 
						data.primary.get(51).getNumber() == 0 && 
						!engine.getInterpreter().
								getBackLog().allEmpty() && 
						!modalFlags.hasFlag(32);
				// Log additionally requires the byte at 4017 to be 0 or 2.
				if (data.bytes[4017] != 0 && data.bytes[4017] != 2)
				{
					value = false;
				}
				break;
			case 4:
				value = !modalFlags.hasFlag(2);
				break;
			case 5:
			case 6:
			case 7:
				// Skip, Auto and V.Loop are always enabled and bypass the lock check below.
				return value;
			case 10:
				value = engine.testFlag(4) &&
						!modalFlags.hasFlag(4);
				break;
			case 11:
				value = !modalFlags.hasFlag(1);
				break;
		}

		// While save control is locked, items 10 and 11 are disabled whatever was computed above.
		if (engine.getScreenController().getSaveControl().isVisible())
		{
			switch (menuItemId)
			{
				case 10:
				case 11:
					value = false;
					break;
			}
		}

		return value;
	}

	/**
	 * Executes a menu task when the menu is clicked.
	 * 
	 * @param menuItem
	 * 		Content menu item object.
	 * 
	 * @return
	 * 		Always {@code true}.
	 */
	public static boolean onMenuItemClicked(final MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();

		// A disabled item, or any item before the engine exists, does nothing, yet the click still
		// returns true.
		if (GameEngine2.getInstance() != null && MenuHelper.isItemEnabled(itemId))
		{
			GameEngine2 engine = GameEngine2.getInstance();

			if (engine != null)
			{
				// Most items only raise a flag on the engine's event source. Items 5 to 7 act on
				// the screen controller directly.
				BitFlags eventSource = engine.getEventSource();
				switch (itemId)
				{
					case 1:
						eventSource.setFlag(128);
						break;
					case 2:
						eventSource.setFlag(256);
						break;
					case 3:
						eventSource.setFlag(32);
						break;
					case 4:
						eventSource.setFlag(2);
						break;
					case 5:
						engine.getScreenController().toggleSkipMode();
						break;
					case 6:
						engine.getScreenController().toggleAutoMode();
						break;
					case 7:
						engine.getScreenController().toggleSetting(GameSettings.voiceLoop,
															 "音声ループ");
						break;
					case 8:
						eventSource.setFlag(8);
						break;
					case 9:
						eventSource.setFlag(16);
						break;
					case 10:
						eventSource.setFlag(4);
						break;
					case 11:
						eventSource.setFlag(1);
						break;
				}
			}
		}

		return true;
	}

	/**
	 * Updates the menu status.
	 * 
	 * @param resources
	 * 		Current Activity resources.
	 * 
	 * @param menu
	 * 		Target Activity menu object.
	 * 
	 * @return
	 * 		{@code true} if the menu was updated.
	 */
	public final boolean updateMenu(final Resources resources, 
									final Menu menu)
	{
		try
		{
			GameEngine2 engine = GameEngine2.getInstance();

			// While this flag or the save lock is set, the menu is left untouched and false is
			// returned.
			if (engine.testFlag(1073741824))
				return false;

			if (engine.getScreenController().getSaveControl().isVisible())
				return false;

			boolean checked;

			// Covers ids 1 to 10 only; populateMenu never adds 11.
			for (int id = 1; id < 11; ++id)
			{
				boolean enabled = isItemEnabled(id);
				checked = false;

				switch (id)
				{
					case 5:
						checked = GameSettings.oneMesEnabled.isEnabled();
						break;
					case 6:
						checked = GameSettings.autoMesEnabled.isEnabled();
						break;
					case 7:
						checked = GameSettings.voiceLoop.isEnabled();
						break;
				}

				MenuItem item = menu.findItem(id);
				if (item != null)
				{
					// Icons are rebuilt only when the enabled or checked state changes.
					if (item.isEnabled() != enabled ||
						item.isChecked() != checked)
					{
						int color;
						// Gray when disabled, yellow when checked, and the untinted icon
						// otherwise.
						if (!enabled)
						{
							color = Color.GRAY;
						}
						else if (checked)
						{
							color = Color.YELLOW;
						}
						else
						{
							color = Color.WHITE;
						}

						Integer icon = (Integer) this.iconByItem.get(id);
						if (icon != null)
						{
							Drawable drawable = resources.getDrawable(icon);
							if (color != Color.WHITE)
							{
								// mutate gives this drawable its own state, so the tint does not
								// spread to other uses of the same resource.
								drawable.mutate().setColorFilter(color, 
																 PorterDuff.Mode.SRC_IN);
							}
							item.setIcon(drawable);
						}
					}
					item.setChecked(checked);
					item.setEnabled(enabled);
				}
			}

			// Set only after every item has been refreshed.
			GameEngine.getInstance().getStateFlags().setFlag(64);
		}
		catch (NullPointerException e)
		{
			// A null anywhere, such as a missing engine instance, leaves the rest of the menu as
			// it was.
			return false;
		}

		return true;
	}

	/**
	 * Populate menu with updated information.
	 * 
	 * @param menu
	 * 		Target Activity menu object.
	 * 
	 * @return
	 * 		Always {@code true}.
	 */
	public final boolean populateMenu(final Menu menu)
	{
		// All items use order 0, so they appear in the order added. The ids must match the cases
		// in isItemEnabled and onMenuItemClicked.
		this.addMenuItem(menu, 1, "Q.Save", false, android.R.drawable.ic_menu_save);
		this.addMenuItem(menu, 2, "Q.Load", false, R.drawable.ic_menu_archive);

		this.addMenuItem(menu, 6, "Auto", true, android.R.drawable.ic_media_play);
		this.addMenuItem(menu, 5, "Skip", true, android.R.drawable.ic_media_ff);
		this.addMenuItem(menu, 7, "V.Loop", true, android.R.drawable.ic_menu_rotate);
		this.addMenuItem(menu, 3, "Log", false, android.R.drawable.ic_menu_recent_history);

		this.addMenuItem(menu, 8, "Save", false, android.R.drawable.ic_menu_save);
		this.addMenuItem(menu, 9, "Load", false, R.drawable.ic_menu_archive);
		this.addMenuItem(menu, 4, "Config", false, android.R.drawable.ic_menu_preferences);

		this.addMenuItem(menu, 10, "Title", false, android.R.drawable.ic_menu_revert);

		return true;
	}
}
