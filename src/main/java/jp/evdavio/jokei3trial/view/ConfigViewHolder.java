/*
 * Caches one row's looked-up widgets so a recycled row skips findViewById. Each layout fills only
 * the fields it uses, and the rest stay null; seekBar is the red bar in the colour row but the
 * only bar elsewhere.
 */
package jp.evdavio.jokei3trial.view;

import android.widget.Button;
import android.widget.CheckBox;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.TextView;

public final class ConfigViewHolder {
	public TextView titleText = null;
	public TextView slowLabel = null;
	public TextView fastLabel = null;
	public Button onButton = null;
	public Button offButton = null;
	public Button thirdButton = null;
	public SeekBar seekBar = null;
	public SeekBar greenBar = null;
	public SeekBar blueBar = null;
	public SeekBar alphaBar = null;
	public RadioGroup radioGroup = null;
    public CheckBox checkBox = null;
    public CheckBox checkBox1 = null;
    public CheckBox checkBox2 = null;
    public CheckBox checkBox3 = null;
    public CheckBox checkBox4 = null;
    public CheckBox checkBox5 = null;
    public CheckBox checkBox6 = null;
    public CheckBox checkBox7 = null;
    public CheckBox checkBox8 = null;
    /**
     * Holds the layout resource id the row was inflated from, and the adapter compares it before
     * reusing the view.
     */
    public int viewType = 0;
}
