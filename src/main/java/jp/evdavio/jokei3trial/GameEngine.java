package jp.evdavio.jokei3trial;

import android.os.Environment;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import jp.evdavio.jokei3trial.cache.DownloadManager;
import jp.evdavio.jokei3trial.cache.InstallManager;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.BitFlags;
import jp.evdavio.jokei3trial.common.PrefValue;
import jp.evdavio.jokei3trial.common.ShiftJisCodec;
import jp.evdavio.jokei3trial.layer.FadeSprite;
import jp.evdavio.jokei3trial.layer.LayerManager;
import jp.evdavio.jokei3trial.layer.LayerRegistry;

public final class GameEngine
  implements Runnable
{
  private static GameEngine instance;
  private AI6Activity activity;
  private final BitFlags loader;
  private final TaskScheduler taskQueue = new TaskScheduler();
  private GameRenderer state;
  private ByteBuffer buffer;
  private Thread thread;
  private DownloadManager stream;
  private long lastTick = 0L;
  private long frameCount = 0L;

  static
  {
    // Loads the native library when the class is first used, before any instance exists.
    System.loadLibrary("AI6And");
  }

  private GameEngine(AI6Activity paramAI6Activity)
  {
    this.activity = paramAI6Activity;
    BitFlags localBitFlags = paramAI6Activity.getStateFlags();
    this.loader = localBitFlags;
  }

  public static final GameEngine getInstance()
  {
    return instance;
  }

  /**
   * Stops the previous engine first, so at most one instance exists. This does not start a thread;
   * run does.
   */
  public static synchronized void start(AI6Activity paramAI6Activity)
  {
    stop();
    GameEngine localGameEngine = new GameEngine(paramAI6Activity);
    instance = localGameEngine;
  }

  /**
   * If teardown throws, the error is logged, instance stays set and null is returned. The activity
   * is handed back so the caller can finish it.
   */
  public static synchronized AI6Activity stop()
  {
    AI6Activity localAI6Activity = null;
    if (instance != null)
    {
      try
      {
        GameEngine localGameEngine = instance;
        localAI6Activity = localGameEngine.teardown();
        instance = null;
      }
      catch (Exception localException)
      {
        AppLogger.logThrowable(localException);
      }
    }
    return localAI6Activity;
  }

  /**
   * Any failure sets flag 1, which makes update return false. prepareSave returning false sets the
   * flag without an error dialog.
   */
  private boolean initialize()
  {
    boolean bool = false;
    try
    {
      ShiftJisCodec.init();
      String str1 = Environment.getExternalStorageState();
      String str2 = "mounted";
      // External storage must be mounted, since both the root and save paths are on it.
      if (!str2.equals(str1))
        throw new IOException("SDCardがマウントされていません");
      String str3 = GameSettings.rootPath;
      AppUtils.ensureNoMediaDir(str3);
      String str4 = GameSettings.savePath;
      AppUtils.ensureNoMediaDir(str4);
      if (!prepareSave())
      {
        BitFlags localBitFlags1 = this.loader;
        localBitFlags1.setFlag(1);
      }
      else
      {
        System.gc();
        stream = new DownloadManager();
        PrefValue localPrefValue = GameSettings.streamDataDownload;
        // Download threads start only when the setting is on. The manager is created either way.
        if (localPrefValue.isEnabled())
        {
          DownloadManager localDownloadManager3 = stream;
          localDownloadManager3.startThreads();
        }
        buffer = ByteBuffer.allocateDirect(1153433);
        ByteBuffer localByteBuffer3 = buffer;
        ByteOrder localByteOrder = ByteOrder.LITTLE_ENDIAN;
        // Direct buffers default to big-endian, so the byte order is set to little-endian here.
        localByteBuffer3.order(localByteOrder);
        LayerManager.create();
        LayerRegistry.clear();
        FadeSprite.create();
        GameRenderer localGameRenderer = new GameRenderer();
        state = localGameRenderer;
        GameEngine2.init();
        FadeSprite.getInstance().enable();
        bool = true;
      }
    }
    catch (Exception localException)
    {
      AppLogger.logThrowable(localException);
      DialogUtil.showProgramError("AI6Andの起動に失敗しました%n%s", new Object[] { localException });
      BitFlags localBitFlags = this.loader;
      localBitFlags.setFlag(1);
    }
    return bool;
  }

  /**
   * saveState runs in finally, so installer state is written on a false return and on an exception
   * too.
   */
  private static boolean prepareSave()
  {
    boolean bool = false;
    InstallManager localInstallManager = new InstallManager();
    try
    {
      if (!localInstallManager.selectAndDownload())
        return bool;
      PrefValue localPrefValue1 = GameSettings.installTypeChange;
      int j = localPrefValue1.getValue();
      // The flag is reset before installFull, so the request is used up even if the install fails.
      if (j != 0)
      {
        PrefValue localPrefValue2 = GameSettings.installTypeChange;
        localPrefValue2.setValue(0);
        localInstallManager.installFull();
      }
    }
    finally
    {
      localInstallManager.saveState();
    }
    return true;
  }

  /**
   * Clears the activity field and returns the old value, so a second teardown returns null.
   */
  private synchronized AI6Activity teardown()
  {
    GestureHandler.resetDetector();
    FadeSprite.release();
    LayerManager.destroy();
    LayerRegistry.clearAll();
    GameEngine2.shutdown();
    GameView.destroy();
    GameRenderer localGameRenderer1 = state;
    if (localGameRenderer1 != null)
    {
      GameRenderer localGameRenderer2 = state;
      localGameRenderer2.clear();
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
    AI6Activity localAI6Activity = this.activity;
    this.activity = null;
    return localAI6Activity;
  }

  /**
   * Runs until update reports quit or runScript returns false. Returns false only when an
   * exception was shown.
   */
  private synchronized boolean mainLoop()
  {
    boolean bool = false;
    try
    {
      GameEngine2 localGameEngine2 = GameEngine2.getInstance();
      while (update(false) && localGameEngine2.runScript())
      {
      }
      bool = true;
    }
    catch (Throwable localThrowable)
    {
      AppLogger.logThrowable(localThrowable);
      DialogUtil.showError("%s", localThrowable.toString());
    }
    return bool;
  }

  /**
   * The flags are read once, so bits set after this read are seen on the next call.
   */
  public final boolean update(boolean paramBoolean)
  {
    boolean bool = true;
    TaskScheduler localTaskScheduler = this.taskQueue;
    localTaskScheduler.runDue();
    int i = this.loader.getFlags();
    // Bit 8 clears the layer once, then the bit is cleared.
    if (0x8 == (i & 0x8))
    {
      GameView.clearLayer();
      BitFlags localBitFlags1 = this.loader;
      localBitFlags1.clearFlag(8);
    }
    // Without bit 2 each call sleeps 100 ms. With it, the caller's flag picks a 1 ms sleep or
    // none.
    if (0x2 != (i & 0x2))
      AppUtils.sleepMillis(100);
    else if (paramBoolean)
      AppUtils.sleepMillis(1);
    // Bit 1 asks the loop to quit.
    if (0x1 == (i & 0x1))
      bool = false;
    return bool;
  }

  public final AI6Activity getActivity()
  {
    return this.activity;
  }

  public final BitFlags getLoader()
  {
    return this.loader;
  }

  public final ByteBuffer getBuffer()
  {
    return this.buffer;
  }

  public final TaskScheduler getTaskQueue()
  {
    return this.taskQueue;
  }

  public final GameRenderer getState()
  {
    return this.state;
  }

  public final Thread getThread()
  {
    return this.thread;
  }

  public final DownloadManager getStream()
  {
    return this.stream;
  }

  /**
   * Records the engine thread before anything else, so getThread is set during initialization.
   */
  public final void run()
  {
    Thread localThread1 = Thread.currentThread();
    this.thread = localThread1;
    try
    {
      boolean bool = initialize();
      if (bool)
        mainLoop();
      return;
    }
    catch (Throwable localThrowable)
    {
      AppLogger.logThrowable(localThrowable);
      String str = localThrowable.toString();
      DialogUtil.showError("%s", str);
    }
    finally
    {
      // Runs on every exit, including the early return, and finishes the activity that stop hands
      // back.
      AI6Activity localAI6Activity = stop();
      if (localAI6Activity != null)
        localAI6Activity.finish();
    }
  }
}
