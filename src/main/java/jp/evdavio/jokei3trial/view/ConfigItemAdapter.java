/*
 * Builds each configuration list row from a ConfigItem. The item's layout resource id selects
 * which layout to inflate and which widgets to look up. A recycled row is kept only when its
 * holder was built for that same layout. Each interactive widget is then loaded with the item's
 * stored levels and tagged with its list position. The parent list view, cast to ConfigListBase,
 * is used as the shared click, radio-change and seek-bar listener, and it can read that tag back
 * to find the row a widget belongs to.
 */
package jp.evdavio.jokei3trial.view;

import android.content.Context;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.RadioGroup.OnCheckedChangeListener;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

import java.util.List;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.R;

/**
 * The adapter is raw, so getItem returns Object and every entry must be a ConfigItem for the cast
 * in getView to succeed.
 */
final class ConfigItemAdapter extends ArrayAdapter
{
	private LayoutInflater inflater;

	/**
	 * Resource id 0 is passed because getView is overridden and inflates each row's own layout, so
	 * the superclass never inflates a view itself.
	 */
	public ConfigItemAdapter(Context context, List items) {
    	super(context, 0, items);
        this.inflater = (LayoutInflater) context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
    public final View getView(int position, View convertView, ViewGroup parent)
    {
		// The casts below require every list entry to be a ConfigItem and each reused view's tag
		// to be a ConfigViewHolder.
		ConfigItem item = (ConfigItem) getItem(position);

		ConfigViewHolder holder = null;
		
		OnClickListener clickListener = null;
		OnCheckedChangeListener checkedChangeListener = null;
		OnSeekBarChangeListener seekBarChangeListener = null;
		
		ConfigListBase configList;
		// Only a parent that is a ConfigListBase supplies the listeners; any other parent throws
		// ClassCastException, which is logged, and every listener below is then null.
		try {
    		configList = (ConfigListBase) parent;
    	} catch(Exception e) {
    		configList = null;
    		AppLogger.logThrowable(e);
    	}
		
		// A single object serves all three listener roles, which compiles only because
		// ConfigListBase implements OnClickListener, OnCheckedChangeListener and
		// OnSeekBarChangeListener.
		clickListener = configList;
        checkedChangeListener = configList;
        seekBarChangeListener = configList;

        // Rows of different layouts share one recycling pool here, so a view built for, say,
        // config_skip may be offered for a config_tap item; comparing the stored viewType with the
        // item's layout discards such a view before its holder fields, which would be null or
        // point at the wrong widgets, are used.
        if (convertView != null) {
			holder = (ConfigViewHolder) convertView.getTag();
			if (holder.viewType != item.getLayout()) {
				convertView = null;
			}
		}

		if (convertView == null) {
			// With a null root the view is not attached here; the list attaches the returned view
			// itself.
			convertView = this.inflater.inflate(item.getLayout(), null);
			holder = new ConfigViewHolder();
			// In the colour row, the generic seekBar field holds the red bar. onButton is the
			// normal font-size button, offButton is the large one, and titleText is the colour
			// sample whose parent later gets the chosen background.
			if (item.getLayout() == R.layout.config_mescolor) {
				holder.seekBar = ((SeekBar) convertView.findViewById(R.id.conf_mes_color_red_bar));
		        holder.greenBar = ((SeekBar) convertView.findViewById(R.id.conf_mes_color_green_bar));
		        holder.blueBar = ((SeekBar) convertView.findViewById(R.id.conf_mes_color_blue_bar));
		        holder.alphaBar = ((SeekBar) convertView.findViewById(R.id.conf_mes_color_alpha_bar));
				holder.onButton = ((Button) convertView.findViewById(R.id.conf_mes_fontsize_normal));
				holder.offButton = ((Button) convertView.findViewById(R.id.conf_mes_fontsize_large));
				holder.onButton.setOnClickListener(clickListener);
				holder.offButton.setOnClickListener(clickListener);
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_color_sample));
			} else if (item.getLayout() == R.layout.config_messpeed) {
				holder.seekBar = ((SeekBar) convertView.findViewById(R.id.conf_mes_speed_bar));
			} else if (item.getLayout() == R.layout.config_skip) {
				// The skip row adds a radio group for a second setting alongside its on/off
				// buttons.
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_skip_titleText));
				holder.onButton = ((Button) convertView.findViewById(R.id.conf_skip_onButton));
				holder.offButton = ((Button) convertView.findViewById(R.id.conf_skip_offButton));
				holder.radioGroup = ((RadioGroup) convertView.findViewById(R.id.radioGroup1));
				holder.onButton.setOnClickListener(clickListener);
				holder.offButton.setOnClickListener(clickListener);
				holder.radioGroup.setOnCheckedChangeListener(checkedChangeListener);
			} else if (item.getLayout() == R.layout.config_tap) {
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_tap_titleText));
				holder.onButton = ((Button) convertView.findViewById(R.id.conf_tap_onButton));
				holder.offButton = ((Button) convertView.findViewById(R.id.conf_tap_offButton));
				holder.onButton.setOnClickListener(clickListener);
				holder.offButton.setOnClickListener(clickListener);
			} else if (item.getLayout() == R.layout.config_automes) {
				// The automatic-message row carries two end labels whose text comes from the
				// item's min and max labels.
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_auto_titleText));
				holder.slowLabel = ((TextView) convertView.findViewById(R.id.conf_mes_mes_auto_slow));
				holder.fastLabel = ((TextView) convertView.findViewById(R.id.conf_mes_auto_fast));
				holder.onButton = ((Button) convertView.findViewById(R.id.conf_auto_onButton));
				holder.offButton = ((Button) convertView.findViewById(R.id.conf_auto_offButton));
				holder.seekBar = ((SeekBar) convertView.findViewById(R.id.conf_mes_auto_bar));
				holder.onButton.setOnClickListener(clickListener);
				holder.offButton.setOnClickListener(clickListener);
			} else if (item.getLayout() == R.layout.config_effspeed) {
				// The mapping is reversed against the ids. onButton is effspeed_2, offButton is
				// effspeed_1 and thirdButton is effspeed_0, and the binding below highlights them
				// for levels 0, 1 and 2 respectively.
				holder.onButton = ((Button) convertView.findViewById(R.id.conf_effspeed_2));
				holder.offButton = ((Button) convertView.findViewById(R.id.conf_effspeed_1));
				holder.thirdButton = ((Button) convertView.findViewById(R.id.conf_effspeed_0));
				holder.onButton.setOnClickListener(clickListener);
				holder.offButton .setOnClickListener(clickListener);
				holder.thirdButton.setOnClickListener(clickListener);
			} else if (item.getLayout() == R.layout.config_animation) {
				// The animation row looks up its widgets with the same ids as the skip row.
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_skip_titleText));
				holder.onButton = ((Button) convertView.findViewById(R.id.conf_skip_onButton));
				holder.offButton = ((Button) convertView.findViewById(R.id.conf_skip_offButton));
				holder.onButton.setOnClickListener(clickListener);
				holder.offButton.setOnClickListener(clickListener);
			} else if (item.getLayout() == R.layout.config_screen) {
				// The screen and colour-mode rows hold only a title and a radio group.
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_sc_titleText));
				holder.radioGroup = ((RadioGroup) convertView.findViewById(R.id.radioGroup1));
				holder.radioGroup.setOnCheckedChangeListener(checkedChangeListener);
			} else if (item.getLayout() == R.layout.config_color_mode) {
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_sc_titleText));
				holder.radioGroup = ((RadioGroup) convertView.findViewById(R.id.radioGroup1));
				holder.radioGroup.setOnCheckedChangeListener(checkedChangeListener);
			} else if (item.getLayout() == R.layout.config_inst) {
				holder.titleText = ((TextView) convertView.findViewById(R.id.conf_inst_titleText));
				holder.checkBox = ((CheckBox) convertView.findViewById(R.id.conf_inst_check));
				holder.checkBox.setOnClickListener(clickListener);
			} else if (item.getLayout() == R.layout.config_charvoice) {
				// Each of the eight voice check boxes reports clicks to the same shared listener.
				holder.checkBox1 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check01));
				holder.checkBox1.setOnClickListener(clickListener);
				holder.checkBox2 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check02));
				holder.checkBox2.setOnClickListener(clickListener);
				holder.checkBox3 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check03));
				holder.checkBox3.setOnClickListener(clickListener);
				holder.checkBox4 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check04));
				holder.checkBox4.setOnClickListener(clickListener);
				holder.checkBox5 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check05));
				holder.checkBox5.setOnClickListener(clickListener);
				holder.checkBox6 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check06));
				holder.checkBox6.setOnClickListener(clickListener);
				holder.checkBox7 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check07));
				holder.checkBox7.setOnClickListener(clickListener);
				holder.checkBox8 = ((CheckBox) convertView.findViewById(R.id.conf_charvoice_check08));
				holder.checkBox8.setOnClickListener(clickListener);
			}
	        // Recording the layout id makes the reuse check above possible the next time this view
	        // is recycled.
	        holder.viewType = item.getLayout();
			convertView.setTag(holder);
		}

		if (item != null) {
			if (item.getLayout() == R.layout.config_mescolor) {
				// Each bar's progress is set to the raw stored level, and slots 0 to 3 are red,
				// green, blue and transparency. The colour scaling in ConfigItem applies only to
				// the sample background, not to the bars.
				holder.seekBar.setProgress(item.getValueLevel(0));
		        holder.greenBar.setProgress(item.getValueLevel(1));
		        holder.blueBar.setProgress(item.getValueLevel(2));
		        holder.alphaBar.setProgress(item.getValueLevel(3));
		        // The position tag is how the shared listener tells which list row a moved bar or
		        // pressed button belongs to, and it must be reset on every bind because a recycled
		        // row may have come from another position.
		        holder.seekBar.setTag(position);
		        holder.greenBar.setTag(position);
		        holder.blueBar.setTag(position);
		        holder.alphaBar.setTag(position);
		        holder.onButton.setTag(position);
		        holder.offButton.setTag(position);
				// On a freshly inflated row the listener is attached only after setProgress, so
				// the initial values do not reach it. On a reused row it is already attached, and
				// setProgress reports the change with fromUser false.
				holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				holder.greenBar.setOnSeekBarChangeListener(seekBarChangeListener);
				holder.blueBar.setOnSeekBarChangeListener(seekBarChangeListener);
				holder.alphaBar.setOnSeekBarChangeListener(seekBarChangeListener);
				int defColor = item.getColor(R.color.conf_text_color);
				int selColor = item.getColor(R.color.conf_sel_text_color);
				// Slot 4 is the font size. A level of 0 highlights the normal-size button and any
				// other value highlights the large one.
				int sizeLevel = item.getValueLevel(4);
				if (sizeLevel == 0) {
					holder.onButton.setTextColor(selColor);
					holder.offButton.setTextColor(defColor);
				} else {
					holder.onButton.setTextColor(defColor);
					holder.offButton.setTextColor(selColor);
				}
				// The sample's parent gets the ARGB built from slots 0 to 3. For example, levels
				// 148, 148, 148 and 0 give alpha 255 and red, green and blue 255, which is opaque
				// white. The sample text is sized in raw pixels with the value from GameSettings.
				int fontSize = GameSettings.fontSizeFor(sizeLevel);
				((View)holder.titleText.getParent()).setBackgroundColor(Color.argb(item.getAlpha(), item.getRed(), item.getGreen(), item.getBlue()));				
				holder.titleText.setTag(position);
				holder.titleText.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
			} else if (item.getLayout() == R.layout.config_messpeed) {
				holder.seekBar.setTag(position);
				holder.seekBar.setProgress(item.getValueLevel(0));
				holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
			} else if (item.getLayout() == R.layout.config_skip) {
				holder.titleText.setText(item.getText());
				holder.onButton.setTag(position);
				holder.offButton.setTag(position);
				holder.radioGroup.setTag(position);
				// Both buttons are first reset to the default colour because a recycled row may
				// still show the previous item's highlight. Then level 0 highlights off and level
				// 1 highlights on, and any other value leaves neither highlighted.
				holder.onButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	holder.offButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	int skipLevel = item.getValueLevel(0);
        		if (skipLevel == 0) {
        			holder.offButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
        		} else if (skipLevel == 1) {
        			holder.onButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
        		}
				// Slot 1 selects radio0 for 0 and radio1 for 1; any other value leaves the group's
				// previous check in place. Since the listener was attached at creation, a check
				// that changes the selection is reported to it during binding.
				int skipAllLevel = item.getValueLevel(1);
        		if (skipAllLevel == 0) {
        			holder.radioGroup.check(R.id.radio0);
        		} else if(skipAllLevel == 1) {
        			holder.radioGroup.check(R.id.radio1);
        		}
			} else if (item.getLayout() == R.layout.config_tap) {
				holder.titleText.setText(item.getText());
				holder.onButton.setTag(position);
				holder.offButton.setTag(position);
				holder.onButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	holder.offButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	// This row uses 1 for on and 2 for off, unlike the 0/1 rows, so a stored 0
	        	// highlights neither button.
	        	if (item.getPref(0).getValue() == 1) {
        			holder.onButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
	        	} else if (item.getPref(0).getValue() == 2) {
        			holder.offButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
	        	}
			} else if (item.getLayout() == R.layout.config_automes) {
				holder.titleText.setText(item.getText());
				holder.slowLabel.setText(item.getMinLabel());
				holder.fastLabel.setText(item.getMaxLabel());
				holder.seekBar.setTag(position);
				holder.onButton.setTag(position);
				holder.offButton.setTag(position);
				holder.onButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	holder.offButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	// Slot 1 holds the speed level for the slider, and slot 0 holds the on/off switch.
	        	holder.seekBar.setProgress(item.getValueLevel(1));
				holder.seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
				// The item's touch listener is attached to the slider only when one was set on the
				// ConfigItem.
				OnTouchListener touchListener = item.getTouchListener();
				if (touchListener != null) {
					holder.seekBar.setOnTouchListener(touchListener);
				}
	        	// When the switch is off, GONE hides the slider and both labels and frees their
	        	// space, and when it is on they are shown again. Both branches are needed because
	        	// a recycled row keeps the visibility left by its previous binding.
	        	int autoLevel = item.getValueLevel(0);
	        	if (autoLevel == 0) {
        			holder.offButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
					holder.seekBar.setVisibility(View.GONE);
					holder.slowLabel.setVisibility(View.GONE);
					holder.fastLabel.setVisibility(View.GONE);
	        	} else if (autoLevel == 1) { 
        			holder.onButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
					holder.seekBar.setVisibility(View.VISIBLE);
					holder.slowLabel.setVisibility(View.VISIBLE);
					holder.fastLabel.setVisibility(View.VISIBLE);
	        	}
			} else if (item.getLayout() == R.layout.config_effspeed) {
				holder.onButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	holder.offButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	holder.thirdButton.setTextColor(item.getColor(R.color.conf_text_color));
				holder.onButton.setTag(position);
				holder.offButton.setTag(position);
				holder.thirdButton.setTag(position);
	        	// For example, level 1 highlights offButton, the effspeed_1 button, after all
	        	// three buttons were reset to the default colour.
	        	int speedLevel = item.getValueLevel(0);
	        	if (speedLevel == 0) {
				    holder.onButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
	        	} else if (speedLevel == 1) { 
				    holder.offButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
	        	} else if (speedLevel == 2) { 
				    holder.thirdButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
	        	}
			} else if (item.getLayout() == R.layout.config_animation) {
				holder.titleText.setText(item.getText());
				holder.onButton.setTag(position);
				holder.offButton.setTag(position);
				holder.onButton.setTextColor(item.getColor(R.color.conf_text_color));
	        	holder.offButton.setTextColor(item.getColor(R.color.conf_text_color));
        		int switchLevel = item.getValueLevel(0);
        		if (switchLevel == 0) {
        			holder.offButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
        		} else if (switchLevel == 1) {
        			holder.onButton.setTextColor(item.getColor(R.color.conf_sel_text_color));
        		}
			} else if (item.getLayout() == R.layout.config_screen) {
				holder.titleText.setText(item.getText());
				holder.radioGroup.setTag(position);
				// Levels 0, 1 and 2 check radio0, radio1 and radio2, and any other value leaves
				// the group unchanged.
				switch (item.getValueLevel(0)) {
				case 0:
					holder.radioGroup.check(R.id.radio0);
					break;
				case 1:
					holder.radioGroup.check(R.id.radio1);
					break;
				case 2:
					holder.radioGroup.check(R.id.radio2);
					break;
				}
			} else if (item.getLayout() == R.layout.config_color_mode) {
				holder.titleText.setText(item.getText());
				holder.radioGroup.setTag(position);
				// Only 0 and 1 are mapped, so other levels keep the previous selection.
				int colorModeLevel = item.getValueLevel(0);
				if (colorModeLevel == 0) {
					holder.radioGroup.check(R.id.radio0);
				} else if (colorModeLevel == 1) {
					holder.radioGroup.check(R.id.radio1);
				}
			} else if (item.getLayout() == R.layout.config_inst) {
				holder.titleText.setText(item.getText());
				holder.checkBox.setTag(position);
				int instLevel = item.getValueLevel(0);
				// Any non-zero level counts as checked.
				holder.checkBox.setChecked(instLevel != 0);
			} else if (item.getLayout() == R.layout.config_charvoice) {
		        // Check box N shows slot N-1, so the eight boxes read slots 0 to 7. All eight
		        // share the row's position tag.
		        holder.checkBox1.setTag(position);
				holder.checkBox1.setChecked(item.getValueLevel(0) != 0);
		        holder.checkBox2.setTag(position);
				holder.checkBox2.setChecked(item.getValueLevel(1) != 0);
		        holder.checkBox3.setTag(position);
				holder.checkBox3.setChecked(item.getValueLevel(2) != 0);
		        holder.checkBox4.setTag(position);
				holder.checkBox4.setChecked(item.getValueLevel(3) != 0);
		        holder.checkBox5.setTag(position);
				holder.checkBox5.setChecked(item.getValueLevel(4) != 0);
		        holder.checkBox6.setTag(position);
				holder.checkBox6.setChecked(item.getValueLevel(5) != 0);
		        holder.checkBox7.setTag(position);
				holder.checkBox7.setChecked(item.getValueLevel(6) != 0);
		        holder.checkBox8.setTag(position);
				holder.checkBox8.setChecked(item.getValueLevel(7) != 0);
			}
		}

        return convertView;
    }
}
