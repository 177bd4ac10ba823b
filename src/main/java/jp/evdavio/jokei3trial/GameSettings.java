package jp.evdavio.jokei3trial;

import android.content.Context;
import android.graphics.Rect;
import android.os.Environment;

import jp.evdavio.jokei3trial.cache.InstallFileRegistry;
import jp.evdavio.jokei3trial.common.PrefValue;
import jp.evdavio.jokei3trial.common.Prefs;

public final class GameSettings
{
  public static final Rect screenRect = new Rect(0, 0, 800, 480);
  public static final PrefValue musicEnabled = new PrefValue("Music", "IsMusic", true);
  public static final PrefValue musicVolume = new PrefValue("Music", "Volume", 106);
  public static final PrefValue effectEnabled = new PrefValue("Effect", "IsEffect", true);
  public static final PrefValue effectVolume = new PrefValue("Effect", "Volume", 114);
  public static final PrefValue effectHEnabled = new PrefValue("EffectH", "IsEffect", true);
  public static final PrefValue effectHVolume = new PrefValue("EffectH", "Volume", 114);
  public static final PrefValue voiceEnabled = new PrefValue("Voice", "IsVoice", true);
  public static final PrefValue voiceVolume = new PrefValue("Voice", "Volume", 112);
  public static final PrefValue manVoiceEnabled = new PrefValue("Voice", "IsManVoice", true);
  public static final PrefValue womanVoiceEnabled = new PrefValue("Voice", "IsWomanVoice", true);
  public static final PrefValue clickEndEnabled = new PrefValue("Voice", "CickEnd", true);
  public static final PrefValue voiceLoop = new PrefValue("Voice", "Loop", false);
  public static final PrefValue[] charVoiceEnabled = new PrefValue[8];
  public static final PrefValue msgAlpha = new PrefValue("Msg", "Alpha", 74);
  public static final PrefValue msgRed = new PrefValue("Msg", "Red", 0);
  public static final PrefValue msgGreen = new PrefValue("Msg", "Green", 0);
  public static final PrefValue msgBlue = new PrefValue("Msg", "Blue", 0);
  public static final PrefValue msgFontSize = new PrefValue("Msg", "FontSize", 0);
  public static final PrefValue oneMesEnabled = new PrefValue("Msg", "IsOneMes", false);
  public static final PrefValue oneMesAllEnabled = new PrefValue("Msg", "IsOneMesAll", false);
  public static final PrefValue autoMesEnabled = new PrefValue("Msg", "IsAutoMes", false);
  public static final PrefValue autoMesSpeed = new PrefValue("Msg", "AutoMesSpeed", 74);
  public static final PrefValue msgShowSpeed = new PrefValue("Msg", "ShowSpeed", 100);
  public static final PrefValue effectSpeed = new PrefValue("Display", "EffectSpeed", 0);
  public static final PrefValue movieEnabled = new PrefValue("CONFIG", "Movie", true);
  public static final PrefValue page = new PrefValue("CONFIG", "Page", 0);
  public static final PrefValue selOneTapEnabled = new PrefValue("CONFIG", "selOneTap", true);
  public static final PrefValue zoom = new PrefValue("Display", "Zoom", 2);
  public static final PrefValue useHighColor = new PrefValue("Display", "UseHighColor", false);
  public static final PrefValue streamDataDownload = new PrefValue("Android", "StreamDataDownload", 1);
  public static final PrefValue streamDebug = new PrefValue("Android", "StreamDebug", 1);
  public static final PrefValue downloadNameConv = new PrefValue("Android", "DownloadNameConv", 1);
  public static final PrefValue installSaveData = new PrefValue("Android", "InstallSaveData", false);
  public static final PrefValue installTypeChange = new PrefValue("Android", "InstallTypeChange", false);

  private static Prefs prefs = null;
  public static String savePath;
  public static String rootPath;

  /**
   * Keys are Char0 to Char7, one per index of charVoiceEnabled.
   */
  static
  {
    for (int i = 0; i < charVoiceEnabled.length; i++)
      charVoiceEnabled[i] = new PrefValue("Voice", "Char" + i, true);
  }

  public static float musicGain()
  {
    int i = musicVolume.getValue();
    int j = musicEnabled.getValue();
    return volumeGain(i, j);
  }

  /**
   * Returns 0 when the enabled flag is 0. Otherwise the volume is clamped to 0..148 and mapped
   * onto 0.05..1.0, so volume 0 is quiet but not silent. Example: 106 gives 0.05 + 0.95 * 106 /
   * 148 ≈ 0.730.
   */
  public static float volumeGain(int paramInt1, int paramInt2)
  {
    float f;
    if (paramInt2 == 0)
      f = 0.0F;
    else
      f = (float)Math.max(0.0D, Math.min(1.0D, 0.05D + 0.95D * Math.max(0, Math.min(148, paramInt1)) / 148.0D));
    return f;
  }

  /**
   * Faster auto speed means a shorter delay. The speed is clamped to 0..148. Example: speed 74 and
   * 10 units give (int)(1.7 * 74) = 125, then 125 * 10 + 500 = 1750.
   */
  public static int textSpeedDelay(int paramInt)
  {
    int i = 148 - Math.max(0, Math.min(148, autoMesSpeed.getValue()));
    int j = (int)(1.7D * i) * paramInt + 500;
    return j;
  }

  /**
   * Called before init, rootPath is null and String.valueOf makes the prefix "null".
   */
  public static String rootFilePath(String paramString, Object... paramArrayOfObject)
  {
    String str1 = new StringBuilder(String.valueOf(rootPath)).toString();
    String str2 = String.format(paramString, paramArrayOfObject);
    return str1 + str2;
  }

  /**
   * Must run before any path helper or getPreferences is used, because both paths and prefs are
   * set only here.
   */
  public static synchronized void init(Context paramContext)
  {
    String str1 = paramContext.getPackageName();
    Prefs localPrefs = new Prefs(paramContext.getApplicationContext(), str1);
    prefs = localPrefs;
    String str2 = Environment.getExternalStorageDirectory().getPath();
    String str3 = paramContext.getPackageName();
    Object[] arrayOfObject1 = new Object[2];
    arrayOfObject1[0] = str2;
    arrayOfObject1[1] = str3;
    rootPath = String.format("%s/Android/data/%s/files/", arrayOfObject1);
    Object[] arrayOfObject2 = new Object[2];
    arrayOfObject2[0] = str2;
    arrayOfObject2[1] = str3;
    savePath = String.format("%s/Android/data/%s/files/save/", arrayOfObject2);
    InstallFileRegistry.getInstance().load();
  }

  /**
   * Reads the third character, so the name needs at least three characters. Returns false whenever
   * voice is turned off.
   */
  public static boolean checkVoiceFlag(String paramString)
  {
    int i = 7;
    boolean bool = false;
    if (voiceEnabled.isEnabled())
    {
      // j == 1 selects the woman voice setting, otherwise the man voice setting
      int j;
      // Letters a to g pick character slots 0 to 6. h, i, x and y keep slot 7. Any other letter
      // gets 9, which skips the per-character check.
      switch (paramString.charAt(2))
      {
      case 'a':
        j = 1;
        i = 0;
        break;
      case 'b':
        j = 1;
        i = 1;
        break;
      case 'c':
        i = 2;
        j = 1;
        break;
      case 'd':
        i = 3;
        j = 1;
        break;
      case 'e':
        i = 4;
        j = 1;
        break;
      case 'f':
        i = 5;
        j = 1;
        break;
      case 'g':
        i = 6;
        j = 0;
        break;
      case 'h':
        j = 0;
        break;
      case 'i':
        j = 1;
        break;
      case 'x':
        j = 1;
        break;
      case 'y':
        j = 0;
        break;
      default:
        j = 0;
        i = 9;
        break;
      }
      // A disabled character slot mutes the voice. Otherwise the woman or man voice setting
      // decides.
      if ((i != 9) && (!charVoiceEnabled[i].isEnabled()) ? false : j == 1 ? womanVoiceEnabled.isEnabled() : manVoiceEnabled.isEnabled())
        bool = true;
    }
    return bool;
  }

  public static float effectGain()
  {
    int i = effectVolume.getValue();
    int j = effectEnabled.getValue();
    return volumeGain(i, j);
  }

  /**
   * Only size 1 is large (24); every other value, including out-of-range ones, gets 20.
   */
  public static int fontSizeFor(int paramInt)
  {
    int i;
    switch (paramInt)
    {
    case 1:
      i = 24;
      break;
    default:
      i = 20;
      break;
    }
    return i;
  }

  private static String saveFilePath(String paramString, Object... paramArrayOfObject)
  {
    String str1 = new StringBuilder(String.valueOf(savePath)).toString();
    String str2 = String.format(paramString, paramArrayOfObject);
    return str1 + str2;
  }

  public static float effectHGain()
  {
    int i = effectHVolume.getValue();
    int j = effectHEnabled.getValue();
    return volumeGain(i, j);
  }

  /**
   * Example: 5 gives savePath followed by "FLAG005"; the number is zero-padded to at least three
   * digits.
   */
  public static String flagFileName(int paramInt)
  {
    return saveFilePath("FLAG%03d", new Object[] { Integer.valueOf(paramInt) });
  }

  public static float voiceGain()
  {
    int i = voiceVolume.getValue();
    int j = voiceEnabled.getValue();
    return volumeGain(i, j);
  }

  public static String saveDataFileName(int paramInt)
  {
    return saveFilePath("SaveData%03d.dat", new Object[] { Integer.valueOf(paramInt) });
  }

  public static String themeFileName(int paramInt)
  {
    return saveFilePath("Thm%03d", new Object[] { Integer.valueOf(paramInt) });
  }

  public static Prefs getPreferences()
  {
    return prefs;
  }

  /**
   * Does nothing once prefs is null, so a second call neither closes twice nor saves the registry
   * again.
   */
  public static synchronized void release()
  {
    if (prefs != null)
    {
      prefs.close();
      prefs = null;
      InstallFileRegistry localInstallFileRegistry = InstallFileRegistry.getInstance();
      localInstallFileRegistry.save();
    }
  }

  /**
   * Both settings must be on; either one alone is not enough.
   */
  public static boolean isOneMesActive()
  {
    return (oneMesEnabled.isEnabled()) && (oneMesAllEnabled.isEnabled());
  }

  public static String oneMesFileName()
  {
    return saveFilePath("onemes.dat", new Object[0]);
  }
}
