/*
 * Runs the title menu, drawn from a button sprite sheet into one panel layer, in two modes: mode 0
 * has seven buttons with region ids 0..6 and mode 1 six buttons with ids 7..12. loadTitleImage
 * must load the sheet and start the panel before openWithMode runs the gesture loop. buildMenu
 * registers regions and draws each button; onTouch either switches mode, opens load or save, opens
 * the manual in a browser, or ends the loop with the choice in result and the mode in primary
 * value 56.
 */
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

public final class TitleScreen
  extends GestureLoop
{
  private int mode;
  private ImageLayer panel = new ImageLayer();
  private Layer titleLayer;
  
  private void drawButton(int id, int state, boolean dispatch)
  {
    // Region ids in mode 1 start at 7, so subtracting 7 gives the row; in mode 0 the id is the
    // row.
    int row = this.mode == 1 ? id - 7 : id;
    
    // A disabled button is drawn as state 3, which reads the same sheet cell as state 2 since both
    // halve to 1.
    int drawState = !isEnabled(row) ? 3 : state;
    
    Layer target = this.panel.getLayer();
    
    int y = 0;
    int srcY = 0;
    int srcX = 0;
    if (this.mode == 0)
    {
      if (row == 5)
      {
        y = 336;
        // Mode 0 rows 5 and 6 are drawn at y 336 and 280, matching the regions at 410 and 354 that
        // buildMenu adds.
        srcY = this.mode * 228 + drawState / 2 * 456 + 190;
      }
      else if (row == 6)
      {
        y = 280;
        srcY = drawState / 2 * 38 + 912;
      }
      else
      {
        y = row * 56;
        srcY = this.mode * 228 + drawState / 2 * 456 + row * 38;
      }
      srcX = drawState / 2 * 323;
    }
    else
    {
      y = row * 56;
      // Example: mode 1, row 2, state 2 reads x 323, y 228 + 456 + 76 = 760; states 0 and 1 use
      // the left column, 2 and 3 the right.
      srcY = this.mode * 228 + drawState / 2 * 456 + row * 38;
      srcX = drawState / 2 * 323;
    }
    target.copyFrom(0, y, 323, 38, this.titleLayer, srcX, srcY);
    if (dispatch)
    {
      Rect bounds = this.panel.getBounds();
      
      // Only the button's 323 x 38 strip is redrawn, offset by the panel's top-left corner.
      GameView.dispatchBounds(bounds.left + 0, this.panel.getBounds().top + y, 323, 38);
    }
  }
  
  private void showPanel(boolean show)
    throws AI6ScriptException
  {
    LayerStack stack = new LayerStack();
    
    this.panel.setAlpha(0, 255);
    this.panel.setTweenLength(16);
    this.panel.setVisible(true);
    this.panel.setEndVisible(show);
    
    stack.add(this.panel);
    if (!show) {
      stack.reverse();
    }
    stack.run();
  }
  
  private boolean isEnabled(int button)
  {
    boolean enabled = true;
    // Only mode 0 buttons 0 and 3 can be disabled: 0 needs primary value 70 and 3 needs 53 or 57
    // set, the values SaveData.applyUnlocks sets.
    if (this.mode == 0) {
      switch (button)
      {
      case 0: 
        if (this.gameState.primary.get(70).getNumber() == 0) {
          enabled = false;
        }
        break;
      case 3: 
        if ((this.gameState.primary.get(53).getNumber() == 0) && (this.gameState.primary.get(57).getNumber() == 0)) {
          enabled = false;
        }
        break;
      }
    }
    return enabled;
  }
  
  private void buildMenu()
  {
    int rows = 7;
    
    this.regions.clear();
    this.panel.setPosition(476, 74);
    if (this.mode == 1)
    {
      rows--;
      
      // Mode 1 has one row fewer and moves the panel down to y 130; the region y values below
      // equal these panel positions plus each row's y.
      this.panel.setPosition(476, 130);
    }
    Layer target = this.panel.getLayer();
    target.clearRect(0, 0, 323, 392);
    for (int row = 0; row < rows; row++)
    {
      if (this.mode == 1)
      {
        this.regions.add(this.mode * 7 + row, 476, 130 + row * 56, 323, 38);
      }
      else if (row == 5)
      {
        this.regions.add(this.mode * 7 + row, 476, 410, 323, 38);
      }
      else if (row == 6)
      {
        this.regions.add(this.mode * 7 + row, 476, 354, 323, 38);
      }
      else
      {
        this.regions.add(this.mode * 7 + row, 476, 74 + row * 56, 323, 38);
      }
      drawButton(this.mode * 7 + row, 0, false);
    }
  }
  
  @Override
  protected final void onTouch(Point point)
    throws AI6ScriptException
  {
    int id = locatePoint(point);
    // isEnabled is given the id, which equals the row only in mode 0; in mode 1 every button is
    // enabled.
    if ((id == -1) || (!isEnabled(id))) {
      return;
    }
    // The pressed look is drawn first; buttons that keep this screen open redraw themselves as
    // normal after their action.
    drawButton(id, 2, true);
    int choice;
    if (this.mode == 0) {
      if (id == 2)
      {
        showPanel(false);
        
        this.mode = 1;
        
        buildMenu();
        showPanel(true);
        return;
      }
      if (id == 3)
      {
        this.screenController.openLoad();
        
        drawButton(id, 0, true);
        return;
      }
      if (id == 5)
      {
        this.screenController.openSave();
        
        drawButton(id, 0, true);
        return;
      }
      if (id == 6)
      {
        Uri uri = Uri.parse("http://www.studio.example/game/android/manual.html");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        GameEngine engine = GameEngine.getInstance();
        
        engine.getActivity().startActivity(intent);
        
        drawButton(id, 0, true);
        return;
      }
    }
    else
    {
      if (id == 12)
      {
        showPanel(false);
        
        this.mode = 0;
        buildMenu();
        showPanel(true);
        return;
      }
      // Maps mode 1 ids 7..11 to 6..10, so the choice below equals the id; mode 0 ids 0, 1 and 4
      // give choices 1, 2 and 5.
      id -= 7;
      id += 6;
    }
    this.gameState.primary.get(56).setNumber(this.mode);
    choice = id + 1;
    this.result.setNumber(choice);
    
    this.running = false;
  }
  
  @Override
  protected final void onSwipe(int direction) {}
  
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
  
  public final Value openWithMode(int mode)
    throws AI6ScriptException
  {
    try
    {
      this.mode = mode;
      processEvents();
    }
    finally
    {
      // The panel is removed even if the loop throws.
      this.panel.remove();
    }
    return this.result;
  }
  
  public final boolean loadTitleImage()
  {
    boolean loaded = true;
    try
    {
      Layer layer = LayerManager.getInstance().getLayer(2);
      
      // A null layer or any Throwable shows an error dialog and returns false, and the panel is
      // then not started.
      this.titleLayer = createLayer("a-title_t_p.akb", layer);
      if (this.titleLayer == null)
      {
        DialogUtil.showError("タイトル画面の作成に失敗しました");
        loaded = false;
      }
      else
      {
        layer = LayerManager.getInstance().getLayer(5);
        
        this.panel.start(476, 130, 323, 392, 0, layer, 0);
      }
    }
    catch (Throwable t)
    {
      AppLogger.logThrowableWithMessage(t, "タイトル画面の作成に失敗しました");
      DialogUtil.showError("タイトル画面の作成に失敗しました。");
      loaded = false;
    }
    return loaded;
  }
  
  public final void release()
  {
    this.panel.remove();
  }
}
