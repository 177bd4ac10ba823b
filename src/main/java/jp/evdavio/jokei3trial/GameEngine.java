/*
 * Runs one game session as a singleton Runnable: start replaces any existing engine, and run, on
 * whatever thread executes it, sets up storage, save data, downloads, a direct buffer, layers and
 * the renderer. It then loops update and the script engine until either one stops. update runs due
 * scheduled tasks and reacts to bits in the state flags taken from the activity: a one-shot
 * redraw, a throttling sleep while paused, and a stop when F_DESTROYED is set. However run ends,
 * its finally calls stop, which tears down the subsystems and returns the activity so it can be
 * finished.
 */
package jp.evdavio.jokei3trial;

import android.os.Environment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.evdavio.jokei3trial.cache.DownloadManager;
import jp.evdavio.jokei3trial.cache.InstallManager;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.BitFlags;
import jp.evdavio.jokei3trial.common.ShiftJisCodec;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.LayerRegistry;

public final class GameEngine
  implements Runnable
{
  /**
   * The current engine. start sets it, and stop clears it only when teardown completes without
   * throwing.
   */
  private static GameEngine instance;
  private AI6Activity activity;
  /**
   * Taken from the activity at construction. update reads its F_FITTED, F_UNPAUSED and F_DESTROYED
   * bits, and initialize sets F_DESTROYED on failure.
   */
  private final BitFlags stateFlags;
  private final TaskScheduler taskQueue = new TaskScheduler();
  private GameRenderer renderer;
  private ByteBuffer buffer;
  private Thread thread;
  private DownloadManager stream;
  private long lastTick = 0L;
  private long frameCount = 0L;

  static
  {
    // Loads the native library once, when the class initializes and before any engine exists.
    System.loadLibrary("AI6And");
  }

  private GameEngine(AI6Activity activity)
  {
    this.activity = activity;
    this.stateFlags = activity.getStateFlags();
  }

  public static final GameEngine getInstance()
  {
    return instance;
  }

  /**
   * Tears down any existing engine before creating the new one. The new engine does nothing until
   * a thread runs it.
   */
  public static synchronized void start(AI6Activity activity)
  {
    stop();
    instance = new GameEngine(activity);
  }

  /**
   * Returns the activity held by the torn-down engine, or null if there was no engine or teardown
   * threw; in that case the error is logged and instance stays set.
   */
  public static synchronized AI6Activity stop()
  {
    AI6Activity activity = null;
    if (instance != null)
    {
      try
      {
        activity = instance.teardown();
        instance = null;
      }
      catch (Exception error)
      {
        AppLogger.logThrowable(error);
      }
    }
    return activity;
  }

  /**
   * Returns true only when every step succeeds. A refused save preparation or any exception sets
   * F_DESTROYED, so the next update call returns false.
   */
  private boolean initialize()
  {
    boolean result = false;
    try
    {
      ShiftJisCodec.init();
      String storageState = Environment.getExternalStorageState();
      // The root and save directories below are built on external storage, so startup fails with
      // an IOException when it is not mounted.
      if (!Environment.MEDIA_MOUNTED.equals(storageState))
        throw new IOException("SDCardがマウントされていません");
      AppUtils.ensureNoMediaDir(GameSettings.rootPath);
      AppUtils.ensureNoMediaDir(GameSettings.savePath);
      if (!prepareSave())
      {
        this.stateFlags.setFlag(AI6Activity.F_DESTROYED);
      }
      else
      {
        System.gc();
        stream = new DownloadManager();
        // The manager is always created, but its threads start only when the StreamDataDownload
        // setting reports enabled.
        if (GameSettings.streamDataDownload.isEnabled())
        {
          stream.startThreads();
        }
        // Little-endian direct buffer handed out by getBuffer; teardown drops the reference.
        buffer = ByteBuffer.allocateDirect(1153433);
        buffer.order(ByteOrder.LITTLE_ENDIAN);
        LayerManager.create();
        LayerRegistry.clear();
        FadeSprite.create();
        renderer = new GameRenderer();
        GameEngine2.init();
        FadeSprite.getInstance().enable();
        result = true;
      }
    }
    catch (Exception error)
    {
      AppLogger.logThrowable(error);
      DialogUtil.showProgramError("AI6Andの起動に失敗しました%n%s", new Object[] { error });
      this.stateFlags.setFlag(AI6Activity.F_DESTROYED);
    }
    return result;
  }

  /**
   * Returns false only when selectAndDownload refuses. saveState runs in the finally whether it
   * refuses, the full install runs, or an exception passes up to initialize.
   */
  private static boolean prepareSave()
  {
    boolean result = false;
    InstallManager installer = new InstallManager();
    try
    {
      if (!installer.selectAndDownload())
        return result;
      // A pending install-type change is reset to 0 before installFull runs, so a full install
      // that fails is not repeated on the next start.
      if (GameSettings.installTypeChange.getValue() != 0)
      {
        GameSettings.installTypeChange.setValue(0);
        installer.installFull();
      }
    }
    finally
    {
      installer.saveState();
    }
    return true;
  }

  /**
   * Synchronized on the engine like mainLoop, so a stop from another thread waits until the script
   * loop has returned.
   */
  private synchronized AI6Activity teardown()
  {
    GestureHandler.resetDetector();
    FadeSprite.release();
    LayerManager.destroy();
    LayerRegistry.clearAll();
    GameEngine2.shutdown();
    GameView.destroy();
    if (renderer != null)
    {
      renderer.clear();
    }
    this.taskQueue.clear();
    this.buffer = null;
    this.thread = null;
    if (this.stream != null)
    {
      this.stream.shutdown();
      this.stream = null;
    }
    GameSettings.release();
    AI6Activity activity = this.activity;
    this.activity = null;
    return activity;
  }

  private synchronized boolean mainLoop()
  {
    boolean result = false;
    try
    {
      GameEngine2 engine = GameEngine2.getInstance();
      // Each pass services tasks and flags first, then runs one script step. The loop ends when
      // update sees F_DESTROYED or runScript returns false.
      while (update(false) && engine.runScript())
      {
      }
      // A normal end returns true; any Throwable is logged, shown in a dialog and returns false.
      result = true;
    }
    catch (Throwable error)
    {
      AppLogger.logThrowable(error);
      DialogUtil.showError("%s", error.toString());
    }
    return result;
  }

  /**
   * With pump set, a running engine yields for 1 ms; a paused one sleeps 100 ms either way.
   * Returns false only when F_DESTROYED is set.
   */
  public final boolean update(boolean pump)
  {
    boolean result = true;
    this.taskQueue.runDue();
    // All checks below use this one snapshot, so a bit set during the call is acted on in the next
    // call.
    int flags = this.stateFlags.getFlags();
    // Bit 8 redraws the screen once, then the bit is cleared.
    if (AI6Activity.F_FITTED == (flags & AI6Activity.F_FITTED))
    {
      GameView.dispatchScreen();
      this.stateFlags.clearFlag(AI6Activity.F_FITTED);
    }
    // Sleeping while F_UNPAUSED is clear keeps the script loop from spinning during a pause.
    if (AI6Activity.F_UNPAUSED != (flags & AI6Activity.F_UNPAUSED))
      AppUtils.sleepMillis(100);
    else if (pump)
      AppUtils.sleepMillis(1);
    if (AI6Activity.F_DESTROYED == (flags & AI6Activity.F_DESTROYED))
      result = false;
    return result;
  }

  public final AI6Activity getActivity()
  {
    return this.activity;
  }

  public final BitFlags getStateFlags()
  {
    return this.stateFlags;
  }

  public final ByteBuffer getBuffer()
  {
    return this.buffer;
  }

  public final TaskScheduler getTaskQueue()
  {
    return this.taskQueue;
  }

  public final GameRenderer getRenderer()
  {
    return this.renderer;
  }

  public final Thread getThread()
  {
    return this.thread;
  }

  public final DownloadManager getStream()
  {
    return this.stream;
  }

  public final void run()
  {
    // Records the thread running the session so getThread can expose it; teardown clears it.
    this.thread = Thread.currentThread();
    try
    {
      if (initialize())
        mainLoop();
      return;
    }
    catch (Throwable error)
    {
      AppLogger.logThrowable(error);
      DialogUtil.showError("%s", error.toString());
    }
    finally
    {
      // Runs on every exit, including a failed initialize. It tears down the current engine and
      // finishes the activity whenever stop returns one.
      AI6Activity activity = stop();
      if (activity != null)
        activity.finish();
    }
  }
}
