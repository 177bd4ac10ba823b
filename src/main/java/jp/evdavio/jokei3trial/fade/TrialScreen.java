package jp.evdavio.jokei3trial.fade;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.common.GestureLoop;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;

/**
 * One banner with one hit rect. A tap outside ends the screen; a tap on the banner opens a web
 * page and keeps the screen open.
 */
public final class TrialScreen
  extends GestureLoop
{
  private Layer banner;
  
  private void drawBanner(int paramInt1, int paramInt2)
  {
    if (paramInt1 != -1)
    {
      // paramInt2 selects a 60 px row of the banner image, so state 2 reads from y 120. The
      // destination matches the hit rect.
      LayerManager.getInstance().getLayer(0).copyFrom(36, 176, 180, 60, this.banner, 0, paramInt2 * 60);
      GameView.dispatchBounds(36, 176, 180, 60);
    }
  }
  
  @Override
  protected final void onSwipe(int paramInt) {}
  
  @Override
  protected final void onFinish() {}
  
  @Override
  protected final void onTouch(Point paramPoint)
  {
    int i = locatePoint(paramPoint);
    
    // A miss passes -1, which draws nothing.
    drawBanner(i, 2);
    if (i == -1)
    {
      this.running = false;
    }
    else
    {
      Uri localUri = Uri.parse("http://www.studio.example/game/");
      Intent localIntent = new Intent("android.intent.action.VIEW", localUri);
      GameEngine localGameEngine = GameEngine.getInstance();
      
      localGameEngine.getActivity().startActivity(localIntent);
      
      drawBanner(i, 0);
    }
  }
  
  @Override
  protected final void onUpdate() {}
  
  @Override
  protected final void onBegin()
  {
    this.running = true;
    
    this.regions.clear();
    
    this.banner = createLayer("trial_p.akb", LayerManager.getInstance().getLayer(2));
    
    this.regions.add(0, 36, 176, 180, 60);
  }
}
