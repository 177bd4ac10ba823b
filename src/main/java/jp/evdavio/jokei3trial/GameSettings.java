/*
 * Holds the app's global settings as static PrefValue entries built from a section, a key and a
 * default. It also holds the storage paths built in init, and helpers that turn settings into
 * audio gains, message delays, font sizes, voice checks and save-file paths. init must run before
 * the path helpers: until then rootPath and savePath are null, and String.valueOf would prefix the
 * text "null". release closes the preferences and saves the install file registry; GameEngine's
 * teardown calls it.
 */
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
  /**
   * Volume defaults use the 0..148 scale that volumeGain clamps to.
   */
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
  /**
   * One on/off entry per character slot 0..7, with keys Char0 to Char7, filled in the static block
   * below and indexed by checkVoiceFlag.
   */
  public static final PrefValue[] charVoiceEnabled = new PrefValue[8];
  public static final PrefValue msgAlpha = new PrefValue("Msg", "Alpha", 74);
  public static final PrefValue msgRed = new PrefValue("Msg", "Red", 0);
  public static final PrefValue msgGreen = new PrefValue("Msg", "Green", 0);
  public static final PrefValue msgBlue = new PrefValue("Msg", "Blue", 0);
  public static final PrefValue msgFontSize = new PrefValue("Msg", "FontSize", 0);
  public static final PrefValue oneMesEnabled = new PrefValue("Msg", "IsOneMes", false);
  public static final PrefValue oneMesAllEnabled = new PrefValue("Msg", "IsOneMesAll", false);
  public static final PrefValue autoMesEnabled = new PrefValue("Msg", "IsAutoMes", false);
  /**
   * Uses the same 0..148 scale, which textSpeedDelay clamps and inverts.
   */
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

  static
  {
    for (int i = 0; i < charVoiceEnabled.length; i++)
      charVoiceEnabled[i] = new PrefValue("Voice", "Char" + i, true);
  }

  public static float musicGain()
  {
    int volume = musicVolume.getValue();
    int enabled = musicEnabled.getValue();
    return volumeGain(volume, enabled);
  }

  /**
   * A zero enabled value gives silence. Otherwise volume is clamped to 0..148 and mapped linearly
   * onto 0.05..1.0, so volume 0 still gives 0.05. Example: volume 74 gives 0.05 + 0.95 * 74 / 148
   * = 0.525.
   */
  public static float volumeGain(int volume, int enabled)
  {
    float gain;
    if (enabled == 0)
      gain = 0.0F;
    else
      gain = (float)Math.max(0.0D, Math.min(1.0D, 0.05D + 0.95D * Math.max(0, Math.min(148, volume)) / 148.0D));
    return gain;
  }

  /**
   * Faster AutoMesSpeed means a shorter wait: the speed is clamped to 0..148 and subtracted from
   * 148. Example: speed 74 leaves 74, (int)(1.7 * 74) = 125, so 3 units give 125 * 3 + 500 = 875.
   */
  public static int textSpeedDelay(int units)
  {
    int slowness = 148 - Math.max(0, Math.min(148, autoMesSpeed.getValue()));
    int delay = (int)(1.7D * slowness) * units + 500;
    return delay;
  }

  /**
   * rootPath already ends in a slash, so the formatted name is simply appended.
   */
  public static String rootFilePath(String format, Object... args)
  {
    String prefix = new StringBuilder(String.valueOf(rootPath)).toString();
    String name = String.format(format, args);
    return prefix + name;
  }

  /**
   * Names the preferences after the package. It builds storage/Android/data/package/files/ and its
   * save/ subfolder under the external storage directory, then loads the install file registry.
   */
  public static synchronized void init(Context context)
  {
    String prefsName = context.getPackageName();
    prefs = new Prefs(context.getApplicationContext(), prefsName);
    String storagePath = Environment.getExternalStorageDirectory().getPath();
    String packageName = context.getPackageName();
    Object[] rootArgs = new Object[2];
    rootArgs[0] = storagePath;
    rootArgs[1] = packageName;
    rootPath = String.format("%s/Android/data/%s/files/", rootArgs);
    Object[] saveArgs = new Object[2];
    saveArgs[0] = storagePath;
    saveArgs[1] = packageName;
    savePath = String.format("%s/Android/data/%s/files/save/", saveArgs);
    InstallFileRegistry.getInstance().load();
  }

  /**
   * Decides from a voice name's third character whether it may play; names shorter than three
   * characters throw StringIndexOutOfBoundsException. Example: third character 'c' plays only if
   * Voice, Char2 and IsWomanVoice are all on.
   */
  public static boolean checkVoiceFlag(String voiceName)
  {
    // Letters h, i, x and y leave this at 7, so they check Char7. The default case sets 9, which
    // skips the character check.
    int slot = 7;
    boolean result = false;
    if (voiceEnabled.isEnabled())
    {
      // womanVoice == 1 selects the woman voice setting, otherwise the man voice setting
      int womanVoice;
      switch (voiceName.charAt(2))
      {
      case 'a':
        womanVoice = 1;
        slot = 0;
        break;
      case 'b':
        womanVoice = 1;
        slot = 1;
        break;
      case 'c':
        slot = 2;
        womanVoice = 1;
        break;
      case 'd':
        slot = 3;
        womanVoice = 1;
        break;
      case 'e':
        slot = 4;
        womanVoice = 1;
        break;
      case 'f':
        slot = 5;
        womanVoice = 1;
        break;
      case 'g':
        slot = 6;
        womanVoice = 0;
        break;
      case 'h':
        womanVoice = 0;
        break;
      case 'i':
        womanVoice = 1;
        break;
      case 'x':
        womanVoice = 1;
        break;
      case 'y':
        womanVoice = 0;
        break;
      default:
        womanVoice = 0;
        slot = 9;
        break;
      }
      // Fails when the character entry is off; otherwise the woman or man voice setting decides.
      if ((slot != 9) && (!charVoiceEnabled[slot].isEnabled()) ? false : womanVoice == 1 ? womanVoiceEnabled.isEnabled() : manVoiceEnabled.isEnabled())
        result = true;
    }
    return result;
  }

  public static float effectGain()
  {
    int volume = effectVolume.getValue();
    int enabled = effectEnabled.getValue();
    return volumeGain(volume, enabled);
  }

  /**
   * Only size 1 selects 24. Every other value, including the default 0, gives 20.
   */
  public static int fontSizeFor(int size)
  {
    int fontSize;
    switch (size)
    {
    case 1:
      fontSize = 24;
      break;
    default:
      fontSize = 20;
      break;
    }
    return fontSize;
  }

  /**
   * Same as rootFilePath but under savePath; used by the save-file name helpers below.
   */
  private static String saveFilePath(String format, Object... args)
  {
    String prefix = new StringBuilder(String.valueOf(savePath)).toString();
    String name = String.format(format, args);
    return prefix + name;
  }

  public static float effectHGain()
  {
    int volume = effectHVolume.getValue();
    int enabled = effectHEnabled.getValue();
    return volumeGain(volume, enabled);
  }

  /**
   * Example: 7 gives savePath + FLAG007. Numbers above 999 simply print wider.
   */
  public static String flagFileName(int number)
  {
    return saveFilePath("FLAG%03d", new Object[] { Integer.valueOf(number) });
  }

  public static float voiceGain()
  {
    int volume = voiceVolume.getValue();
    int enabled = voiceEnabled.getValue();
    return volumeGain(volume, enabled);
  }

  public static String saveDataFileName(int slot)
  {
    return saveFilePath("SaveData%03d.dat", new Object[] { Integer.valueOf(slot) });
  }

  public static String thumbnailFileName(int number)
  {
    return saveFilePath("Thm%03d", new Object[] { Integer.valueOf(number) });
  }

  public static Prefs getPreferences()
  {
    return prefs;
  }

  /**
   * The null check makes a second call do nothing, and the registry is saved only when preferences
   * were open.
   */
  public static synchronized void release()
  {
    if (prefs != null)
    {
      prefs.close();
      prefs = null;
      InstallFileRegistry registry = InstallFileRegistry.getInstance();
      registry.save();
    }
  }

  /**
   * True only when both IsOneMes and IsOneMesAll are on.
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
