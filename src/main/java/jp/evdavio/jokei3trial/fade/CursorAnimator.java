/*
 * Shakes the screen by moving the shared FadeSprite around eight positions 8 px from center, one
 * step per timed run. register and unregister add or remove the task on the engine's task queue.
 * startAnimating arms it, execute advances one step per run while running is set, and
 * stopAnimating disarms it and puts the sprite back at the origin.
 */
package jp.evdavio.jokei3trial.fade;

import android.graphics.Point;

import jp.evdavio.jokei3trial.GameEngine;
import jp.evdavio.jokei3trial.GameView;
import jp.evdavio.jokei3trial.TimedTask;
import jp.evdavio.jokei3trial.layer.FadeSprite;

public final class CursorAnimator
  extends TimedTask
{
  /**
   * The ring runs clockwise on screen starting straight up, since y grows downward; execute walks
   * it with frame wrapping from 7 back to 0.
   */
  private static final Point[] offsets = { new Point(0, -8), new Point(8, -8), new Point(8, 0), new Point(8, 8), new Point(0, 8), new Point(-8, 8), new Point(-8, 0), new Point(-8, -8) };
  private boolean running;
  private int frame;
  
  public final boolean register()
  {
    GameEngine engine = GameEngine.getInstance();
    
    engine.getTaskQueue().add(this);
    
    return true;
  }
  
  public final void unregister()
  {
    GameEngine engine = GameEngine.getInstance();
    
    engine.getTaskQueue().remove(this);
  }
  
  @Override
  public final void execute()
  {
    if (this.running)
    {
      long time = System.currentTimeMillis();
      
      Point offset = offsets[this.frame];
      
      shiftScreen(offset.x, offset.y);
      
      this.frame = ((this.frame + 1) % offsets.length);
      
      // keep a 40 ms frame period, but never wait less than 10 ms
      time = 40L - (System.currentTimeMillis() - time);
      // Example: a step that took 15 ms gives an interval of 25; one that took 35 ms gives 5,
      // which is raised to 10.
      time = Math.max(10L, Math.min(40L, time));
      
      setInterval(time);
    }
  }
  
  public final void startAnimating()
  {
    setLastRun(0L);
    setInterval(40L);
    
    this.running = true;
    this.frame = 0;
  }
  
  /**
   * Static so stopAnimating and other callers can set any offset; every call redraws the whole
   * screen through GameView.dispatchScreen.
   */
  public static void shiftScreen(int x, int y)
  {
    FadeSprite fadeSprite = FadeSprite.getInstance();
    
    fadeSprite.setOffset(x, y);
    
    GameView.dispatchScreen();
  }
  
  /**
   * Puts the screen back to offset (0, 0).
   */
  public final void stopAnimating()
  {
    setLastRun(9223372036854775807L);
    this.running = false;
    this.frame = 0;
    
    shiftScreen(0, 0);
  }
}
