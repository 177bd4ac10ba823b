/*
 * Shows a single banner that links to a website: onBegin loads the banner image and registers one
 * hit region, and onTouch either opens the site in a browser or, for a tap outside the banner,
 * ends the loop.
 */
package jp.evdavio.jokei3trial.fade;

import android.content.Intent;
import android.graphics.Point;
import android.net.Uri;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.common.GestureLoop;
import jp.evdavio.jokei3trial.layer.Layer;
import jp.evdavio.jokei3trial.layer.LayerManager;

public final class TrialScreen
  extends GestureLoop
{
  private Layer banner;
  
  private void drawBanner(int index, int state)
  {
    if (index != -1)
    {
      // state selects a 60 px row of the banner image, so state 2 reads from y 120. The
      // destination matches the hit rect.
      LayerManager.getInstance().getLayer(0).copyFrom(36, 176, 180, 60, this.banner, 0, state * 60);
      GameView.dispatchBounds(36, 176, 180, 60);
    }
  }
  
  @Override
  protected final void onSwipe(int direction) {}
  
  @Override
  protected final void onFinish() {}
  
  @Override
  protected final void onTouch(Point point)
  {
    int i = locatePoint(point);
    
    // The pressed look is drawn before the -1 check; drawBanner does nothing for -1, so a miss
    // draws nothing.
    drawBanner(i, 2);
    if (i == -1)
    {
      this.running = false;
    }
    else
    {
      Uri uri = Uri.parse("http://www.studio.example/game/");
      Intent intent = new Intent(Intent.ACTION_VIEW, uri);
      GameEngine engine = GameEngine.getInstance();
      
      engine.getActivity().startActivity(intent);
      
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
    
    // The region matches the rectangle drawBanner copies to, so id 0 redraws exactly the touched
    // area.
    this.regions.add(0, 36, 176, 180, 60);
  }
}
