/*
 * Shows a paged list of choices from the interpreter's current script buffer, four entries per
 * page, with up and down arrow slots 4 and 5 added when other pages exist. Each slot is an
 * ImageLayer panel, a FillLayer label and a hit region on one rectangle; layoutSlots rebuilds all
 * three for the current page and drawSlot paints one in state 0, 1 or 2. execute runs the gesture
 * loop: onBegin lays out and fades in, taps focus and select, a chosen entry puts its index plus
 * one in result and stops the loop, and onFinish restores the message font and removes the layers.
 */
package jp.evdavio.jokei3trial.fade;

import android.graphics.Point;
import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.script.DataEntry;
import jp.evdavio.jokei3trial.script.ScriptBuffer;
import jp.evdavio.jokei3trial.script.ScriptReader;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.command.FontFunc;
import jp.evdavio.jokei3trial.command.TextRenderer;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.GestureLoop;
import jp.evdavio.jokei3trial.layer.FillLayer;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerStack;

public final class SlotListScreen
  extends GestureLoop
{
  /**
   * Indexed by slot: 0..3 for entries, 4 for the up arrow, 5 for the down arrow; null where the
   * page has no such slot.
   */
  private final ImageLayer[] panels = new ImageLayer[6];
  private final FillLayer[] labels = new FillLayer[6];
  /**
   * Focused slot index, or -1 when none; hasFocus tells whether that slot is currently drawn
   * highlighted.
   */
  private int slot;
  private int page;
  private boolean active;
  private boolean hasFocus;
  
  /**
   * The panel, the label and the hit rect share the same y and height at full 800 px width, so
   * indexAt returns the slot index that drawSlot and selectSlot expect.
   */
  private void createSlot(int index, int y, int height, Layer source, int sourceY)
    throws AI6ScriptException
  {
    this.panels[index] = new ImageLayer();
    this.panels[index].start(0, y, 800, height, 21, source, sourceY);
    
    this.labels[index] = new FillLayer();
    this.labels[index].initialize(0, y, 800, height, 20);
    
    this.regions.add(index, 0, y, 800, height);
    
    drawSlot(index, 0, false);
  }
  
  /**
   * state 0 is normal, 1 focused and 2 pressed, each choosing a text and fill colour pair; index
   * -1 is ignored so callers can pass an unset slot.
   */
  private void drawSlot(int index, int state, boolean repaint)
    throws AI6ScriptException
  {
    if (index == -1) {
      return;
    }
    ImageLayer panel = this.panels[index];
    FillLayer label = this.labels[index];
    Point offset = panel.getOffset();
    Rect bounds = panel.getBounds();
    
    int textColor = -1;
    int fillColor = Integer.MIN_VALUE;
    if (state == 1)
    {
      textColor = -1;
      fillColor = -2139078656;
    }
    else if (state == 2)
    {
      textColor = -16743169;
      fillColor = -864010240;
    }
    this.gameState.secondary.get(33).setNumber(textColor);
    label.setColor(fillColor);
    
    String text = null;
    ScriptReader reader = null;
    int codeStart = 0;
    int codeOffset = 0;
    int isEntry = 0;
    isEntry = index < 4 ? 1 : 0;
    try
    {
      int textLength;
      int fontSize;
      if (isEntry != 0)
      {
        // Row r on page p is buffer entry p*4+r; e.g. page 1, row 2 is entry 6.
        int entryIndex = this.page * 4 + index;
        ScriptBuffer buffer = this.interpreter.currentBuffer();
        DataEntry entry = (DataEntry)buffer.get(entryIndex);
        
        reader = entry.getReader();
        codeOffset = entry.getOffset();
        codeStart = entry.getCodeStart();
        
        // runBuffer's return is used as the text length for centering; the entry itself is drawn
        // by executeBuffer after the clear below.
        textLength = runBuffer(reader.getBuffer(), codeOffset, codeStart);
        text = "";
        fontSize = 26;
      }
      else
      {
        fontSize = 36;
        if (index == 4) {
          text = "▲";
        } else {
          text = "▼";
        }
        textLength = text.length();
        codeOffset = 0;
        reader = null;
        codeStart = 0;
      }
      // center the text horizontally (26 px per character) and vertically inside the slot
      int x = (800 - textLength * 26) / 2;
      // Example: a 75 px panel with a 26 px font puts y at 24 below the panel's top; an arrow, one
      // char wide, gets x = (800 - 26) / 2 = 387.
      int y = (panel.getBounds().height() - fontSize) / 2 + offset.y;
      
      this.gameState.secondary.get(46).setNumber(x);
      this.gameState.secondary.get(47).setNumber(y);
      
      // Clears the panel's rectangle on the layer numbered by secondary value 49 before new text
      // goes there.
      getLayer(this.gameState.secondary.get(49).getNumber()).clearRect(offset.x, offset.y, bounds.width(), bounds.height());
      
      setFontMetrics(fontSize, fontSize, fontSize);
      if (isEntry != 0)
      {
        executeBuffer(reader.getBuffer(), codeOffset, codeStart);
      }
      else
      {
        TextRenderer textParams = this.interpreter.prepareTextRenderer();
        textParams.text = text;
        textParams.drawText();
      }
    }
    catch (Exception e)
    {
      // Drawing errors are logged and shown in a dialog rather than passed on, so one bad entry
      // does not end the list.
      AppLogger.logThrowable(e);
      DialogUtil.showInfo("%s", e.toString());
    }
    // Hidden panels are not invalidated here; setActive's dispatchScreen redraws the screen when
    // they are shown.
    if ((repaint) && (panel.isVisible())) {
      panel.invalidate();
    }
  }
  
  private void setFontMetrics(int fontSize, int charWidth, int charHeight)
  {
    FontFunc fontFunc = new FontFunc();
    ValueList hud = this.gameState.secondary;
    
    fontFunc.setFontSize(fontSize);
    
    hud.get(30).setNumber(charWidth);
    hud.get(31).setNumber(charHeight);
  }
  
  private final void selectSlot(int index)
    throws AI6ScriptException
  {
    drawSlot(index, 2, true);
    
    // The 300 ms pause keeps the pressed look on screen before the page changes or the loop ends.
    AppUtils.sleepMillis(300);
    if (index == 4)
    {
      this.page -= 1;
      // layoutSlots leaves active false, so setActive(true) is needed to make the new page's slots
      // visible.
      layoutSlots();
      setActive(true);
      
      GameView.dispatchScreen();
    }
    else if (index == 5)
    {
      this.page += 1;
      layoutSlots();
      setActive(true);
      
      GameView.dispatchScreen();
    }
    else
    {
      int entryIndex = this.page * 4 + index;
      ScriptBuffer buffer = this.interpreter.currentBuffer();
      DataEntry entry = (DataEntry)buffer.get(entryIndex);
      // result is 1-based: entry index 0 returns 1.
      this.result.setNumber(entry.getIndex() + 1);
      
      this.running = false;
    }
  }
  
  private void clearPanels()
  {
    // Removing and nulling keeps the arrays holding only the current page's layers, which the null
    // checks in the visibility loops rely on.
    for (int i = 0; i < this.panels.length; i++) {
      if (this.panels[i] != null)
      {
        this.panels[i].remove();
        this.panels[i] = null;
      }
    }
    for (int i = 0; i < this.labels.length; i++) {
      if (this.labels[i] != null)
      {
        this.labels[i].remove();
        this.labels[i] = null;
      }
    }
    this.active = false;
  }
  
  private void layoutSlots()
    throws AI6ScriptException
  {
    int count = this.interpreter.currentBuffer().size();
    
    int perPage = 4;
    int rowStep = 85;
    // Centers up to four 75 px rows on a 480 px screen. Example: 4 entries give y = (480 - 340 +
    // 10) / 2 = 75, rows at 75, 160, 245 and 330, the up arrow at 25 and the down arrow at 415.
    int y = (480 - Math.min(4, count) * rowStep + 10) / 2;
    int page = this.page;
    // Example: 9 entries give pages 0..2, and page 2 shows a single row.
    int lastPage = (count - 1) / perPage;
    Layer source = getLayer(1);
    this.active = false;
    this.slot = -1;
    this.hasFocus = false;
    
    this.regions.clear();
    
    clearPanels();
    if (page > 0) {
      createSlot(perPage, y - 10 - 40, 40, source, 0);
    }
    int shown = Math.min(4, count - page * perPage);
    for (int row = 0; row < shown; row++)
    {
      // Source rows follow a 40 px arrow strip, so row r reads from y 40 + r*75 and the down arrow
      // from 340.
      createSlot(row, y, 75, source, 40 + row * 75);
      y += rowStep;
    }
    if (page < lastPage) {
      createSlot(perPage + 1, y, 40, source, 340);
    }
  }
  
  @Override
  protected final void onTouch(Point point)
    throws AI6ScriptException
  {
    // While the list is hidden, any tap only shows it again.
    if (!this.active)
    {
      setActive(true);
    }
    else
    {
      int index = this.regions.indexAt(point);
      if (index == -1)
      {
        if (this.hasFocus)
        {
          drawSlot(this.slot, 0, true);
          
          this.slot = -1;
          this.hasFocus = false;
        }
      }
      else if (GameSettings.selOneTapEnabled.getValue() == 1) {
        selectSlot(index);
      } else if (this.slot == index) {
        selectSlot(this.slot);
      } else {
        drawSlot(this.slot, 0, true);
        
        this.slot = index;
        drawSlot(this.slot, 1, true);
        
        this.hasFocus = true;
      }
    }
  }
  
  @Override
  protected final void onSwipe(int direction)
    throws AI6ScriptException
  {
    // While hidden, any swipe only shows the list; otherwise direction 1 hides it and directions 2
    // and 3 toggle auto and skip mode.
    if (!this.active)
    {
      setActive(true);
    }
    else
    {
      switch (direction)
      {
      case 0: 
        // Event flag 32 is set only while primary value 51 is 0.
        if (this.gameState.primary.get(51).getNumber() == 0)
        {
          this.engine.getEventSource().setFlag(32);
        }
        break;
      case 1: 
        setActive(false);
        break;
      case 2: 
        this.screenController.toggleAutoMode();
        break;
      case 3: 
        this.screenController.toggleSkipMode();
        
        break;
      }
    }
  }
  
  @Override
  protected final void onUpdate() {}
  
  @Override
  public final void onFinish()
  {
    int fontSize = GameSettings.fontSizeFor(GameSettings.msgFontSize.getValue());
    // Example: a message font size of 24 gives 26 px cells.
    int cell = fontSize + 2;
    
    setFontMetrics(fontSize, cell, cell);
    
    this.gameState.secondary.get(33).setNumber(16777215);
    
    clearPanels();
    
    this.screenController.clearThumbnailSaved();
  }
  
  @Override
  protected final void onBegin()
    throws AI6ScriptException
  {
    this.running = true;
    this.hasFocus = false;
    this.slot = -1;
    this.page = 0;
    
    setFontMetrics(26, 26, 26);
    layoutSlots();
    
    LayerStack stack = new LayerStack();
    // Panels and labels fade in together on one LayerStack, alpha 0 to 255 with tween length 12.
    for (int i = 0; i < this.panels.length; i++) {
      if (this.panels[i] != null)
      {
        this.panels[i].setVisible(true);
        this.panels[i].setAlpha(0, 255);
        this.panels[i].setTweenLength(12);
        stack.add(this.panels[i]);
        
        this.labels[i].setVisible(true);
        this.labels[i].setAlpha(0, 255);
        this.labels[i].setTweenLength(12);
        stack.add(this.labels[i]);
      }
    }
    if (stack.size() != 0) {
      stack.run();
    }
    // layoutSlots left active false, so this marks the list shown and repaints the screen.
    setActive(true);
    waitWhileHeld();
  }
  
  @Override
  public final Value execute()
    throws AI6ScriptException
  {
    try
    {
      this.screenController.setActive(true);
      processEvents();
    }
    finally
    {
      // The list is hidden and onFinish runs even when the loop throws; flushRefresh runs only on
      // a normal return.
      this.screenController.setActive(false);
      
      setActive(false);
      onFinish();
    }
    this.screenController.flushRefresh();
    
    return this.result;
  }
  
  public final void release()
  {
    clearPanels();
  }
  
  public final void show()
    throws AI6ScriptException
  {
    setActive(true);
  }
  
  public final void hide()
    throws AI6ScriptException
  {
    setActive(false);
  }
  
  private void setActive(boolean visible)
    throws AI6ScriptException
  {
    // A call with the current state does nothing; showing drops any focus so the list reappears
    // with no highlighted slot.
    if (this.active != visible)
    {
      if ((visible) && (this.hasFocus))
      {
        drawSlot(this.slot, 0, false);
        
        this.slot = -1;
        this.hasFocus = false;
      }
      int i;
      for (i = 0; i < this.panels.length; i++) {
        if (this.panels[i] != null) {
          this.panels[i].setVisible(visible);
        }
      }
      for (i = 0; i < this.labels.length; i++) {
        if (this.labels[i] != null) {
          this.labels[i].setVisible(visible);
        }
      }
      GameView.dispatchScreen();
      
      this.active = visible;
    }
  }
  
  public final boolean isActive()
  {
    return this.active;
  }
}
