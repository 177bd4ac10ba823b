package jp.evdavio.jokei3trial.fade;

import android.content.Intent;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.audio.Value;
import jp.evdavio.jokei3trial.common.GestureLoop;
import jp.evdavio.jokei3trial.layer.ImageLayer;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.LayerStack;

/**
 * Menu with two modes. Mode 0 has buttons 0 to 6 and mode 1 has buttons 7 to 12, so a button id is
 * mode * 7 + row.
 */
public final class TitleScreen
  extends GestureLoop
{
  private int mode;
  private ImageLayer panel = new ImageLayer();
  private Layer titleLayer;
  
  private void drawButton(int paramInt1, int paramInt2, boolean paramBoolean)
  {
    // Converts a button id to its row within mode 1.
    int i = this.mode == 1 ? paramInt1 - 7 : paramInt1;
    
    // Disabled buttons are always drawn in state 3.
    int j = !isEnabled(i) ? 3 : paramInt2;
    
    Layer localLayer = this.panel.getLayer();
    
    int k = 0;
    int m = 0;
    int n = 0;
    if (this.mode == 0)
    {
      if (i == 5)
      {
        k = 336;
        // States 0 and 1 use the first 323 px column of the title image, states 2 and 3 the
        // second. Rows 5 and 6 are drawn at 336 and 280, matching their hit rects at 410 and 354.
        m = this.mode * 228 + j / 2 * 456 + 190;
      }
      else if (i == 6)
      {
        k = 280;
        m = j / 2 * 38 + 912;
      }
      else
      {
        k = i * 56;
        m = this.mode * 228 + j / 2 * 456 + i * 38;
      }
      n = j / 2 * 323;
    }
    else
    {
      k = i * 56;
      m = this.mode * 228 + j / 2 * 456 + i * 38;
      n = j / 2 * 323;
    }
    localLayer.copyFrom(0, k, 323, 38, this.titleLayer, n, m);
    if (paramBoolean)
    {
      Rect localRect = this.panel.getBounds();
      
      // Only the redrawn 323 x 38 button is dispatched.
      GameView.dispatchBounds(localRect.left + 0, this.panel.getBounds().top + k, 323, 38);
    }
  }
  
  private void showPanel(boolean paramBoolean)
    throws AI6ScriptException
  {
    LayerStack localLayerStack = new LayerStack();
    
    this.panel.setAlpha(0, 255);
    this.panel.setSize(16);
    this.panel.setVisible(true);
    this.panel.setFlipped(paramBoolean);
    
    localLayerStack.add(this.panel);
    if (!paramBoolean) {
      localLayerStack.refresh();
    }
    localLayerStack.run();
  }
  
  private boolean isEnabled(int paramInt)
  {
    // In mode 0, button 0 needs value 70, and button 3 needs value 53 or 57. Mode 1 buttons are
    // always enabled.
    boolean bool = true;
    if (this.mode == 0) {
      switch (paramInt)
      {
      case 0: 
        if (this.memory.primary.get(70).getNumber() == 0) {
          bool = false;
        }
        break;
      case 3: 
        if ((this.memory.primary.get(53).getNumber() == 0) && (this.memory.primary.get(57).getNumber() == 0)) {
          bool = false;
        }
        break;
      }
    }
    return bool;
  }
  
  private void buildMenu()
  {
    // Mode 1 has one row fewer and starts 56 px lower.
    int i = 7;
    
    this.gesture.clear();
    this.panel.setPosition(476, 74);
    if (this.mode == 1)
    {
      i--;
      
      this.panel.setPosition(476, 130);
    }
    Layer localLayer = this.panel.getLayer();
    localLayer.clearRect(0, 0, 323, 392);
    for (int n = 0; n < i; n++)
    {
      if (this.mode == 1)
      {
        this.gesture.add(this.mode * 7 + n, 476, 130 + n * 56, 323, 38);
      }
      else if (n == 5)
      {
        this.gesture.add(this.mode * 7 + n, 476, 410, 323, 38);
      }
      else if (n == 6)
      {
        this.gesture.add(this.mode * 7 + n, 476, 354, 323, 38);
      }
      else
      {
        this.gesture.add(this.mode * 7 + n, 476, 74 + n * 56, 323, 38);
      }
      drawButton(this.mode * 7 + n, 0, false);
    }
  }
  
  @Override
  protected final void onTouch(Point paramPoint)
    throws AI6ScriptException
  {
    int i = locatePoint(paramPoint);
    // Taps outside the buttons or on disabled buttons are ignored.
    if ((i == -1) || (!isEnabled(i))) {
      return;
    }
    drawButton(i, 2, true);
    int j;
    if (this.mode == 0) {
      if (i == 2)
      {
        showPanel(false);
        
        this.mode = 1;
        
        buildMenu();
        showPanel(true);
        return;
      }
      if (i == 3)
      {
        this.clock.openLoad();
        
        drawButton(i, 0, true);
        return;
      }
      if (i == 5)
      {
        this.clock.openSave();
        
        drawButton(i, 0, true);
        return;
      }
      if (i == 6)
      {
        Uri localUri = Uri.parse("http://www.studio.example/game/android/manual.html");
        Intent localIntent = new Intent("android.intent.action.VIEW", localUri);
        GameEngine localGameEngine = GameEngine.getInstance();
        
        localGameEngine.getActivity().startActivity(localIntent);
        
        drawButton(i, 0, true);
        return;
      }
    }
    else
    {
      if (i == 12)
      {
        showPanel(false);
        
        this.mode = 0;
        buildMenu();
        showPanel(true);
        return;
      }
      // Mode 1 ids 7 to 11 become 6 to 10, so results run 7 to 11. Button 12 switches back to mode
      // 0 instead of returning.
      i -= 7;
      i += 6;
    }
    // Records which mode made the choice. In mode 0, ids 0, 1 and 4 return 1, 2 and 5.
    this.memory.primary.get(56).setNumber(this.mode);
    j = i + 1;
    this.result.setNumber(j);
    
    this.running = false;
  }
  
  @Override
  protected final void onSwipe(int paramInt) {}
  
  @Override
  protected final void onUpdate() {}
  
  @Override
  protected final void onBegin()
    throws AI6ScriptException
  {
    this.running = true;
    buildMenu();
    showPanel(true);
  }
  
  @Override
  protected final void onFinish()
  {
    this.panel.remove();
  }
  
  /**
   * The panel is removed even if processEvents throws.
   */
  public final Value openWithMode(int paramInt)
    throws AI6ScriptException
  {
    try
    {
      this.mode = paramInt;
      processEvents();
    }
    finally
    {
      this.panel.remove();
    }
    return this.result;
  }
  
  public final boolean loadTitleImage()
  {
    boolean bool = true;
    try
    {
      Object localObject = LayerManager.getInstance();
      Layer localLayer = ((LayerManager)localObject).getLayer(2);
      
      // The panel is started only once the title image loads. On failure this returns false.
      this.titleLayer = createLayer("a-title_t_p.akb", localLayer);
      if (this.titleLayer == null)
      {
        DialogUtil.showError("タイトル画面の作成に失敗しました");
        bool = false;
      }
      else
      {
        localObject = LayerManager.getInstance();
        localLayer = ((LayerManager)localObject).getLayer(5);
        
        this.panel.start(476, 130, 323, 392, 0, localLayer, 0);
      }
    }
    catch (Throwable localThrowable)
    {
      AppLogger.logThrowableWithMessage(localThrowable, "タイトル画面の作成に失敗しました");
      DialogUtil.showError("タイトル画面の作成に失敗しました。");
      bool = false;
    }
    return bool;
  }
  
  public final void release()
  {
    this.panel.remove();
  }
}
