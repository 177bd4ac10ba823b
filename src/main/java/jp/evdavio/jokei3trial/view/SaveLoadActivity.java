/*
 * Lets the player pick a slot to save into, or a saved slot to load, depending on the Arg extra.
 * Slots are split into six tabs: tabs 0 to 3 hold 20 slots each starting at 0, 20, 40 and 60, tab
 * 4 holds slots 80 to 89, and the quick tab holds 90 to 99. onCreate sets up the tab buttons,
 * picks the tab holding the slot read from the game state, and lists it through a SaveLoadAdapter
 * built with this activity. Tapping a row opens a confirmation dialog, and the activity finishes
 * whenever it is paused.
 */
package jp.evdavio.jokei3trial.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.ListView;
import android.widget.Toast;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.R;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.fade.SaveData;
import jp.evdavio.jokei3trial.fade.SaveSlot;

//==============================================================================
public class SaveLoadActivity extends ListActivity implements OnClickListener,
		OnItemClickListener {

	//--------------------------------------------------------------------------
	public static int computeSlotOffset(int index) {
		// First slot of a tab: index 0 gives 0, 2 gives 40, 4 gives 80, and 5 or above gives 90.
		return index <= 4 ? index * 20 : 90;
	}

	//--------------------------------------------------------------------------
	// 選択したスロットをロード対象として返して終了する
	static void finishWithLoadIndex(SaveLoadActivity activity, int index) {
		// The slot is sent one-based, so index 0 arrives as 1; the extra is put on the same intent
		// already passed to setResult.
		activity.setResult(Activity.RESULT_OK, activity.resultIntent);
		activity.resultIntent.putExtra("Index", index + 1);
		activity.finish();
	}

	//--------------------------------------------------------------------------
	// 選択したスロットにセーブして表示を更新する
	static void saveToSlot(SaveLoadActivity activity, int slot, SlotView slotView) {
		// Slots are written one-based; savedSlot then keeps the zero-based slot and the adapter
		// redraws the list.
		SaveData.saveSlot(slot + 1);
		Toast.makeText(activity.getApplicationContext(), "セーブしました",
				Toast.LENGTH_SHORT).show();
		activity.savedSlot = slot;
		slotView.savedIndex = -1;
		activity.slotAdapter.notifyDataSetChanged();
	}

	//--------------------------------------------------------------------------
	private static int computePageSize(int index) {
		// Tabs 0 to 3 hold 20 slots; tab 4 and the quick tab hold 10.
		return index < 4 ? 20 : 10;
	}

	public final int getMode() {
		return this.mode;
	}

	public final int getSelectedIndex() {
		return this.selectedIndex;
	}

	public final int getSavedSlot() {
		return this.savedSlot;
	}

	public final int getPageSize() {
		return computePageSize(this.selectedIndex);
	}

	public final int getSlotOffset() {
		return computeSlotOffset(this.selectedIndex);
	}

	//--------------------------------------------------------------------------
	public void onClick(View v) {
		// タブ用ボタンのクリック
		if (v.getId() == R.id.saveload_close) {
			this.finish();
			return;
		}
		// Only buttons reach the loop, which leaves the clicked tab as the single focusable,
		// focused button; switching to another tab refreshes the list and scrolls it to the top.
		if (!(v instanceof Button))
			return;
		for (int i = 0; i < slotButtons.length; ++i) {
			Button button = slotButtons[i];
			if (button != v) {
				button.setFocusableInTouchMode(false);
				button.setFocusable(false);
			} else {
				button.setFocusableInTouchMode(true);
				button.setFocusable(true);
				button.requestFocus();
				// When onCreate calls this with the tab it already chose, nothing is refreshed,
				// since the adapter was just set.
				if (this.selectedIndex != i) {
					this.selectedIndex = i;
					this.slotAdapter.notifyDataSetChanged();
					this.getListView().setSelection(0);
				}
			}
		}
	}

	//--------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		@SuppressWarnings("deprecation")
		Window window = this.getWindow();
		window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
		// 0:Save, 1:Load
		final Intent intent = this.getIntent();
		// Any Arg value other than 1, including a missing extra, means save mode.
		this.mode = intent.getIntExtra("Arg", 0);
		if (this.mode != 1)
			this.mode = 0;
		SaveData.resetSaveState();
		// Leaving without a choice returns RESULT_CANCELED; finishWithLoadIndex replaces it with
		// RESULT_OK.
		this.setResult(Activity.RESULT_CANCELED, this.resultIntent);
		// レイアウトの設定
		final LayoutInflater inflater = this.getLayoutInflater();
		final int layoutId;
		final int backgroundColor;
		if (this.mode == 0) {
			layoutId = R.layout.saveload_save;
			backgroundColor = 0x400000FF;
		} else {
			// Load
			layoutId = R.layout.saveload_load;
			backgroundColor = 0x40FF0000;
		}
		// レイアウトの設定
		View layoutView = inflater.inflate(layoutId, null);
		SlotLayoutHelper.setupLayout(this, layoutView);
		layoutView.setBackgroundColor(backgroundColor);
		this.setContentView(layoutView);
		try {
			// 現在のゲーム状態
			DataBlock gameState = GameEngine2.getInstance().getGameState();
			// タブ用ボタンの取得
			this.slotButtons[0] = (Button) this.findViewById(R.id.Button01);
			this.slotButtons[1] = (Button) this.findViewById(R.id.Button02);
			this.slotButtons[2] = (Button) this.findViewById(R.id.Button03);
			this.slotButtons[3] = (Button) this.findViewById(R.id.Button04);
			this.slotButtons[4] = (Button) this.findViewById(R.id.Button05);
			this.slotButtons[5] = (Button) this.findViewById(R.id.ButtonQuick);
			// タブ用ボタンの状態設定
			if (this.mode == 0) {
				// セーブの場合は全て選択可能
				for (int i = 0; i < this.slotButtons.length; ++i) {
					// クイックセーブ以外
					if (i < this.slotButtons.length - 1) {
						this.slotButtons[i].setEnabled(true);
						this.slotButtons[i].setOnClickListener(this);
					} else {
						this.slotButtons[i].setEnabled(false);
					}
				}
			} else {
				// ロードの場合はセーブされているものだけ選択可能
				SaveSlot saveData = new SaveSlot();
				for (int i = 0; i < this.slotButtons.length; ++i) {
					boolean enable = false;
					final int pageSize = computePageSize(i);
					final int slotOffset = computeSlotOffset(i);
					// A tab is enabled as soon as one slot in its range is in use, e.g. tab 4
					// checks slots 80 to 89; the same SaveSlot object is reused for every read.
					for (int slot = 0; slot < pageSize; ++slot) {
						SaveData.readSlot(gameState, slotOffset + slot, saveData);
						if (saveData.isUsed()) {
							enable = true;
							break;
						}
					}
					this.slotButtons[i].setEnabled(enable);
					this.slotButtons[i].setOnClickListener(this);
				}
			}

			// 閉じるボタン
			((Button)this.findViewById(R.id.saveload_close)).setOnClickListener(this);
			// マークするセーブスロット
			this.savedSlot = gameState.buffer.getShort(6120);
			// savedSlot comes from a signed short in the game state buffer; negative values select
			// tab 0, values below 90 select tab savedSlot / 20 (45 gives 2, 85 gives 4), and 90 or
			// more select the quick tab.
			this.selectedIndex = this.savedSlot < 0 ? 0 :
					(this.savedSlot < computeSlotOffset(5) ? this.savedSlot / 20 : 5);
			// A disabled tab falls back to the quick tab when loading, and to tab 0 when saving,
			// where the quick tab is always disabled.
			if (!this.slotButtons[this.selectedIndex].isEnabled())
				this.selectedIndex = this.mode == 0 ? 0 : this.slotButtons.length - 1;
			this.slotAdapter = new SaveLoadAdapter(this);
			this.setListAdapter(this.slotAdapter);
			// Calling onClick focuses the chosen tab's button the same way a tap would.
			this.onClick(this.slotButtons[this.selectedIndex]);
			// セーブスロット
			ListView listView = this.getListView();
			listView.setOnItemClickListener(this);
			// The list is scrolled so the saved slot's row sits 130 pixels from the top, half of a
			// fixed 260; e.g. savedSlot 45 on tab 2 gives row 45 - 40 = 5.
			final int listHeight = 260;
			final int offset = Math.max(0, listHeight) / 2;
			final int selectedOffset = computeSlotOffset(this.selectedIndex);
			listView.setSelectionFromTop(this.savedSlot - selectedOffset, offset);
		} catch (Exception ex) {
			// レイアウトに失敗・・
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle(ex.toString()).create();
			// Any failure while reading slots or building the list shows a dialog titled with the
			// exception, and the activity stays open.
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			alertDialog.show();
		}
	}

	//--------------------------------------------------------------------------
	@Override
	protected void onDestroy() {
		// The adapter is detached from the list before its slots are cleared; slotAdapter stays
		// null if onCreate failed before creating it.
		this.setListAdapter(null);
		if (this.slotAdapter != null)
			this.slotAdapter.clearSlots();
		super.onDestroy();
	}

	//--------------------------------------------------------------------------
	public void onItemClick(AdapterView parent, View view, int position, long id) {
		// Positions for which the adapter returns no slot are ignored.
		SlotView slot = this.slotAdapter.getSlot(position);
		if (slot == null)
			return;
		slot.root.setSelected(true);
		// Save mode asks for confirmation on any slot, used or empty, with OverwriteClickListener
		// on OK; load mode reacts only to used slots, with DeleteClickListener on OK.
		if (this.mode == 0) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("セーブします。よろしいですか？")
					.setPositiveButton("OK", new OverwriteClickListener(this, slot))
					.setNegativeButton("Cancel", new NoOpClickListener(this)).create();
			alertDialog.setCanceledOnTouchOutside(false);
			alertDialog.setVolumeControlStream(AudioManager.STREAM_MUSIC);
			alertDialog.setOnDismissListener(new NoOpDismissListener(this));
			alertDialog.show();
		} else if (slot.saveData.isUsed()) {
			AlertDialog alertDialog = new AlertDialog.Builder(this)
					.setTitle("ロードします。よろしいですか？")
					.setPositiveButton("OK", new DeleteClickListener(this, slot))
					.setNegativeButton("Cancel", new LoadCancelClickListener(this)).create();
			alertDialog.setOnDismissListener(new LoadDismissListener(this));
			alertDialog.show();
		}
	}

	//--------------------------------------------------------------------------
	@Override
	protected void onPause() {
		// Pausing always finishes the activity, so the caller gets whatever result was last set.
		GameEngine.getInstance().getActivity().clearCurrentActivity(this);
		this.finish();
		super.onPause();
	}

	//--------------------------------------------------------------------------
	@Override
	protected void onResume() {
		super.onResume();
		GameEngine.getInstance().getActivity().setCurrentActivity(this);
	}

	//--------------------------------------------------------------------------
	SaveLoadAdapter slotAdapter;
	/**
	 * Five numbered tabs followed by the quick tab at index 5.
	 */
	private final Button[] slotButtons = new Button[6];
	private int mode;
	/**
	 * Index of the current tab, 0 to 5; getPageSize and getSlotOffset are derived from it.
	 */
	private int selectedIndex;
	int savedSlot;
	Intent resultIntent = new Intent();
}
//==============================================================================
