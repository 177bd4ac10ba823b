package jp.evdavio.jokei3trial.fade;

import android.graphics.Point;
import android.graphics.Rect;

import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.script.HorseEntry;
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

/**
 * Paged list of script-buffer entries, four per page. Slot indices 0-3 are entries, 4 is the
 * previous-page arrow and 5 is the next-page arrow.
 */
public final class SlotListScreen
  extends GestureLoop
{
  /**
   * Panels and labels are indexed by slot number. An element stays null while its slot is not laid
   * out.
   */
  private final ImageLayer[] panels = new ImageLayer[6];
  private final FillLayer[] labels = new FillLayer[6];
  private int slot;
  private int page;
  private boolean active;
  private boolean hasFocus;
  
  /**
   * The panel, the label and the hit rect share the same y and height at full 800 px width, so
   * indexAt returns the slot index that drawSlot and selectSlot expect.
   */
  private void createSlot(int paramInt1, int paramInt2, int paramInt3, Layer paramLayer, int paramInt4)
    throws AI6ScriptException
  {
    this.panels[paramInt1] = new ImageLayer();
    this.panels[paramInt1].start(0, paramInt2, 800, paramInt3, 21, paramLayer, paramInt4);
    
    this.labels[paramInt1] = new FillLayer();
    this.labels[paramInt1].initialize(0, paramInt2, 800, paramInt3, 20);
    
    this.gesture.add(paramInt1, 0, paramInt2, 800, paramInt3);
    
    drawSlot(paramInt1, 0, false);
  }
  
  /**
   * State 0 is normal, 1 is focused and 2 is pressed. A slot of -1 returns at once, so callers may
   * pass this.slot while nothing has focus.
   */
  private void drawSlot(int paramInt1, int paramInt2, boolean paramBoolean)
    throws AI6ScriptException
  {
    if (paramInt1 == -1) {
      return;
    }
    ImageLayer localImageLayer = this.panels[paramInt1];
    FillLayer localFillLayer = this.labels[paramInt1];
    Point localPoint = localImageLayer.getOffset();
    Rect localRect = localImageLayer.getBounds();
    
    int i = -1;
    int j = Integer.MIN_VALUE;
    if (paramInt2 == 1)
    {
      i = -1;
      j = -2139078656;
    }
    else if (paramInt2 == 2)
    {
      i = -16743169;
      j = -864010240;
    }
    this.memory.secondary.get(33).setNumber(i);
    localFillLayer.setColor(j);
    
    String str = null;
    ScriptReader localScriptReader = null;
    int k = 0;
    int m = 0;
    int n = 0;
    // Slots below 4 draw an entry from the current page. Slots 4 and 5 draw an arrow glyph at the
    // larger 36 px size.
    n = paramInt1 < 4 ? 1 : 0;
    try
    {
      int i1;
      int i4;
      if (n != 0)
      {
        // The entry index is page * 4 + slot. For example, page 2 and slot 1 give entry 9.
        int i5 = this.page * 4 + paramInt1;
        ScriptBuffer localScriptBuffer = this.renderer.currentBuffer();
        HorseEntry localHorseEntry = (HorseEntry)localScriptBuffer.get(i5);
        
        localScriptReader = localHorseEntry.getReader();
        m = localHorseEntry.getOffset();
        k = localHorseEntry.getLength();
        
        i1 = readBuffer(localScriptReader.getBuffer(), m, k);
        str = "";
        i4 = 26;
      }
      else
      {
        i4 = 36;
        if (paramInt1 == 4) {
          str = "▲";
        } else {
          str = "▼";
        }
        i1 = str.length();
        m = 0;
        localScriptReader = null;
        k = 0;
      }
      // center the text horizontally (26 px per character) and vertically inside the slot
      int i2 = (800 - i1 * 26) / 2;
      // Example: a 75 px high slot with 26 px text starts 24 px below the slot top.
      int i3 = (localImageLayer.getBounds().height() - i4) / 2 + localPoint.y;
      
      this.memory.secondary.get(46).setNumber(i2);
      this.memory.secondary.get(47).setNumber(i3);
      
      getLayer(this.memory.secondary.get(49).getNumber()).clearRect(localPoint.x, localPoint.y, localRect.width(), localRect.height());
      
      setCursorColors(i4, i4, i4);
      if (n != 0)
      {
        writeBuffer(localScriptReader.getBuffer(), m, k);
      }
      else
      {
        TextRenderer localTextRenderer = this.renderer.buildTextParams();
        localTextRenderer.text = str;
        localTextRenderer.drawText();
      }
    }
    catch (Exception localException)
    {
      // Drawing errors are reported instead of thrown, so the list keeps running and the repaint
      // below still happens.
      AppLogger.logThrowable(localException);
      DialogUtil.showInfo("%s", localException.toString());
    }
    // createSlot passes false, so building a layout never repaints. Only visible panels are
    // invalidated.
    if ((paramBoolean) && (localImageLayer.isVisible())) {
      localImageLayer.invalidate();
    }
  }
  
  private void setCursorColors(int paramInt1, int paramInt2, int paramInt3)
  {
    FontFunc localFontFunc = new FontFunc();
    ValueList localValueList = this.memory.secondary;
    
    localFontFunc.setFontSize(paramInt1);
    
    localValueList.get(30).setNumber(paramInt2);
    localValueList.get(31).setNumber(paramInt3);
  }
  
  /**
   * The pressed look stays for 300 ms before acting. Arrows move one page and rebuild the list; an
   * entry ends the loop.
   */
  private final void selectSlot(int paramInt)
    throws AI6ScriptException
  {
    drawSlot(paramInt, 2, true);
    
    AppUtils.sleepMillis(300);
    if (paramInt == 4)
    {
      this.page -= 1;
      layoutSlots();
      setActive(true);
      
      GameView.clearLayer();
    }
    else if (paramInt == 5)
    {
      this.page += 1;
      layoutSlots();
      setActive(true);
      
      GameView.clearLayer();
    }
    else
    {
      int i = this.page * 4 + paramInt;
      ScriptBuffer localScriptBuffer = this.renderer.currentBuffer();
      HorseEntry localHorseEntry = (HorseEntry)localScriptBuffer.get(i);
      // The result is 1-based, so entry index 0 returns 1.
      this.result.setNumber(localHorseEntry.getIndex() + 1);
      
      this.running = false;
    }
  }
  
  private void clearPanels()
  {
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
  
  /**
   * Example with 4 or more entries: the top is (480 - 4 * 85 + 10) / 2 = 75. Entries sit at y 75,
   * 160, 245 and 330, the previous arrow at 25 and the next arrow at 415. The last page is (size -
   * 1) / 4; an empty buffer gives 0 and no slots.
   */
  private void layoutSlots()
    throws AI6ScriptException
  {
    int i = this.renderer.currentBuffer().size();
    
    int j = 4;
    int k = 85;
    int m = (480 - Math.min(4, i) * k + 10) / 2;
    int n = this.page;
    int i1 = (i - 1) / j;
    Layer localLayer = getLayer(1);
    // Focus is reset before the panels are cleared, so nothing tries to redraw a removed slot.
    // createSlot registers fresh hit rects after the clear.
    this.active = false;
    this.slot = -1;
    this.hasFocus = false;
    
    this.gesture.clear();
    
    clearPanels();
    if (n > 0) {
      createSlot(j, m - 10 - 40, 40, localLayer, 0);
    }
    int i2 = Math.min(4, i - n * j);
    for (int i3 = 0; i3 < i2; i3++)
    {
      createSlot(i3, m, 75, localLayer, 40 + i3 * 75);
      m += k;
    }
    if (n < i1) {
      createSlot(j + 1, m, 40, localLayer, 340);
    }
  }
  
  @Override
  protected final void onTouch(Point paramPoint)
    throws AI6ScriptException
  {
    // While hidden, a touch only shows the list again and selects nothing.
    if (!this.active)
    {
      setActive(true);
    }
    else
    {
      int i = this.gesture.indexAt(paramPoint);
      if (i == -1)
      {
        if (this.hasFocus)
        {
          drawSlot(this.slot, 0, true);
          
          this.slot = -1;
          this.hasFocus = false;
        }
      }
      else if (GameSettings.selOneTapEnabled.getValue() == 1) {
        selectSlot(i);
      } else if (this.slot == i) {
        selectSlot(this.slot);
      } else {
        // The old focus is redrawn as normal first. This is a no-op when slot is -1.
        drawSlot(this.slot, 0, true);
        
        this.slot = i;
        drawSlot(this.slot, 1, true);
        
        this.hasFocus = true;
      }
    }
  }
  
  @Override
  protected final void onSwipe(int paramInt)
    throws AI6ScriptException
  {
    if (!this.active)
    {
      setActive(true);
    }
    else
    {
      Object localObject;
      switch (paramInt)
      {
      case 0: 
        localObject = this.memory.primary;
        // The menu opens only while primary value 51 is 0.
        if (((ValueList)localObject).get(51).getNumber() == 0)
        {
          this.settings.getEventSource().setFlag(32);
        }
        break;
      case 1: 
        setActive(false);
        break;
      case 2: 
        this.clock.startAutoMode();
        break;
      case 3: 
        this.clock.startSkipMode();
        
        break;
      }
    }
  }
  
  @Override
  protected final void onUpdate() {}
  
  @Override
  public final void onFinish()
  {
    int i = GameSettings.fontSizeFor(GameSettings.msgFontSize.getValue());
    int j = i + 2;
    
    setCursorColors(i, j, j);
    
    this.memory.secondary.get(33).setNumber(16777215);
    
    clearPanels();
    
    this.clock.clearThumbnailSaved();
  }
  
  @Override
  protected final void onBegin()
    throws AI6ScriptException
  {
    this.running = true;
    this.hasFocus = false;
    this.slot = -1;
    this.page = 0;
    
    setCursorColors(26, 26, 26);
    layoutSlots();
    
    // All created panels and labels fade in together. The stack is skipped when nothing was laid
    // out.
    LayerStack localLayerStack = new LayerStack();
    for (int i = 0; i < this.panels.length; i++) {
      if (this.panels[i] != null)
      {
        this.panels[i].setVisible(true);
        this.panels[i].setAlpha(0, 255);
        this.panels[i].setSize(12);
        localLayerStack.add(this.panels[i]);
        
        this.labels[i].setVisible(true);
        this.labels[i].setAlpha(0, 255);
        this.labels[i].setSize(12);
        localLayerStack.add(this.labels[i]);
      }
    }
    if (localLayerStack.size() != 0) {
      localLayerStack.run();
    }
    setActive(true);
    waitWhileHeld();
  }
  
  @Override
  public final Value execute()
    throws AI6ScriptException
  {
    try
    {
      // The finally block always hides the list and runs onFinish, even if processEvents throws.
      // The scheduler is flushed only on a normal return.
      this.clock.setActive(true);
      processEvents();
    }
    finally
    {
      this.clock.setActive(false);
      
      setActive(false);
      onFinish();
    }
    this.clock.flushRefresh();
    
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
  
  private void setActive(boolean paramBoolean)
    throws AI6ScriptException
  {
    // Does nothing when the state is unchanged. Showing the list drops any focus, so it reappears
    // without a highlight.
    if (this.active != paramBoolean)
    {
      if ((paramBoolean) && (this.hasFocus))
      {
        drawSlot(this.slot, 0, false);
        
        this.slot = -1;
        this.hasFocus = false;
      }
      int i;
      for (i = 0; i < this.panels.length; i++) {
        if (this.panels[i] != null) {
          this.panels[i].setVisible(paramBoolean);
        }
      }
      for (i = 0; i < this.labels.length; i++) {
        if (this.labels[i] != null) {
          this.labels[i].setVisible(paramBoolean);
        }
      }
      GameView.clearLayer();
      
      this.active = paramBoolean;
    }
  }
  
  public final boolean isActive()
  {
    return this.active;
  }
}
