/*
 * Reads and writes save-slot records in the game state buffer and runs the flag-file saves and
 * loads around them. Each slot owns a 60-byte record at index*60+2, with the last manual slot kept
 * at 6120 and the auto-slot start at 6122. resolveSlot maps the rotating auto slots 91..100 to
 * their real numbers before saveSlot or loadSlot touch files. saveSlot builds a SaveSlot from the
 * clock and a title string, writes it, sets unlock values through applyUnlocks, saves flag files
 * and copies the thumbnail for slots other than 101; readSlot decodes a record into a
 * caller-supplied SaveSlot.
 */
package jp.evdavio.jokei3trial.fade;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Calendar;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.ExitReason;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.GameSettings;
import jp.evdavio.jokei3trial.LayoutAdjuster;
import jp.evdavio.jokei3trial.AI6ScriptException;
import jp.evdavio.jokei3trial.audio.DataBlock;
import jp.evdavio.jokei3trial.audio.ValueList;
import jp.evdavio.jokei3trial.command.SaveCommand;

public final class SaveData
{
  /**
   * index is the 0-based record index. The layout is used (1 byte), year (2), month, day, hour,
   * minute and second (1 each), then 26 chars (52 bytes), for 60 in all.
   */
  public static SaveSlot readSlot(DataBlock state, int index, SaveSlot slot)
  {
    ByteBuffer buffer = state.buffer;
    
    // each slot record is 60 bytes, starting at offset 2
    ((Buffer)buffer).position(index * 60 + 2);
    
    slot.used = buffer.get();
    
    slot.year = buffer.getShort();
    slot.month = buffer.get();
    slot.day = buffer.get();
    
    slot.hour = buffer.get();
    slot.minute = buffer.get();
    slot.second = buffer.get();
    // The title is 26 UTF-16 chars; a high surrogate in the last position is not stored, so no
    // half pair ends up in the title, and that entry keeps whatever the caller's SaveSlot already
    // held.
    for (int i = 0; i < slot.title.length; i++)
    {
      char c = buffer.getChar();
      if ((i == slot.title.length - 1) && (Character.isHighSurrogate(c))) {
        break;
      }
      slot.title[i] = c;
    }
    return slot;
  }
  
  public static void resetSaveState()
  {
    new LayoutAdjuster().loadFlagRange(0, 0, 6123);
  }
  
  public static void loadSlot(int slot)
    throws AI6ScriptException
  {
    GameEngine2 engine = GameEngine2.getInstance();
    DataBlock state = engine.getGameState();
    
    // Resolve first so an auto slot loads from the file it was actually saved under.
    slot = resolveSlot(state, slot);
    
    LayoutAdjuster adjuster = new LayoutAdjuster();
    adjuster.mergeFlagFile(0);
    adjuster.loadFlagFile(slot);
    
    ValueList primary = state.primary;
    // Value 55 is read here and written back after the range load and onSlotLoad, so loading a
    // slot leaves it unchanged.
    int kept = primary.get(55).getNumber();
    
    adjuster.loadPrimaryRange(0, 50, 21);
    
    SaveCommand saveCommand = new SaveCommand();
    saveCommand.onSlotLoad(slot);
    
    primary.get(55).setNumber(kept);
    
    // Overwrites this byte of the loaded state with the current movie setting, so the setting in
    // effect is kept rather than the one from the save.
    state.bytes[4090] = ((byte)GameSettings.movieEnabled.getValue());
    
    AI6ScriptException.raise(ExitReason.FlagLoad);
  }
  
  private static boolean isAutoSlot(int slot)
  {
    // Slots 91 through 100 inclusive; slot 101 is handled by its own checks.
    return (91 <= slot) && (slot < 101);
  }
  
  public static void applyUnlocks(DataBlock state, int slot)
  {
    // Slot 101 sets value 70, slot 91 sets 57 and 53, and every other slot sets 53;
    // TitleScreen.isEnabled reads 70 and the pair 53/57 to enable its buttons 0 and 3.
    ValueList primary = state.primary;
    if (slot == 101)
    {
      primary.get(70).setNumber(1);
    }
    else if (slot == 91)
    {
      primary.get(57).setNumber(1);
      primary.get(53).setNumber(1);
    }
    else
    {
      primary.get(53).setNumber(1);
    }
  }
  
  // auto slots 91..100 rotate relative to the start index stored at offset 6122
  public static int resolveSlot(DataBlock state, int slot)
  {
    if (isAutoSlot(slot))
    {
      int start = state.buffer.get(6122);
      // Example: with start 3, slot 91 maps to 98 and slot 94 to 91; adding 10 keeps the sum
      // non-negative before the modulo.
      int index = (slot - 91 - start + 10) % 10;
      return 91 + index;
    }
    return slot;
  }
  
  public static void saveSlot(int slot)
  {
    try
    {
      GameEngine2 engine = GameEngine2.getInstance();
      DataBlock state = engine.getGameState();
      int resolved = resolveSlot(state, slot);
      
      // The record position uses the resolved slot, while the last-slot store, the unlocks and the
      // 101 checks below use the caller's slot.
      int index = resolved - 1;
      
      ValueList secondary = state.secondary;
      String title = secondary.get(51).getText();
      
      SaveSlot record = new SaveSlot();
      Calendar calendar = Calendar.getInstance();
      
      record.used = 1;
      
      // Calendar.MONTH is 0-based (January is 0) and is stored unchanged.
      record.year = ((short)calendar.get(Calendar.YEAR));
      record.month = ((byte)calendar.get(Calendar.MONTH));
      record.day = ((byte)calendar.get(Calendar.DAY_OF_MONTH));
      
      record.hour = ((byte)calendar.get(Calendar.HOUR_OF_DAY));
      record.minute = ((byte)calendar.get(Calendar.MINUTE));
      record.second = ((byte)calendar.get(Calendar.SECOND));
      
      int length = record.title.length;
      for (int i = 0; i < length; i++) {
        record.title[i] = (i < title.length() ? title.charAt(i) : 0);
      }
      // A title of 26 or more chars fills the last entry, which becomes an ellipsis; a 25-char
      // title leaves it 0 and is stored as is.
      if (record.title[(length - 1)] != 0) {
        record.title[(length - 1)] = '…';
      }
      ByteBuffer buffer = state.buffer;
      
      ((Buffer)buffer).position(index * 60 + 2);
      
      buffer.put(record.used);
      
      buffer.putShort(record.year);
      buffer.put(record.month);
      buffer.put(record.day);
      
      buffer.put(record.hour);
      buffer.put(record.minute);
      buffer.put(record.second);
      for (int i = 0; i < record.title.length; i++) {
        buffer.putChar(record.title[i]);
      }
      // Stores the last manual slot as a 0-based index, e.g. slot 5 stores 4.
      if ((slot != 101) && (!isAutoSlot(slot))) {
        state.buffer.putShort(6120, (short)(slot - 1));
      }
      // Flag 4096 stays set and 8192 stays cleared while the flag file is written; both are
      // restored after the thumbnail copy.
      engine.setFlag(4096);
      
      boolean flag8192 = engine.clearFlag(8192);
      
      LayoutAdjuster adjuster = new LayoutAdjuster();
      applyUnlocks(state, slot);
      
      adjuster.saveFlagFile(resolved);
      
      SaveCommand saveCommand = new SaveCommand();
      if (slot != 101) {
        saveCommand.restoreState();
      }
      saveCommand.onSlotSave(resolved);
      if (slot != 101)
      {
        String slotFileName = GameSettings.thumbnailFileName(resolved);
        String currentFileName = GameSettings.thumbnailFileName(0);
        
        // Slot 0's thumbnail is copied to this slot's file; a failed copy is logged and shown in a
        // dialog but the save goes on.
        File source = new File(currentFileName);
        File target = new File(slotFileName);
        
        FileChannel in = null;
        FileChannel out = null;
        try
        {
          in = new FileInputStream(source).getChannel();
          out = new FileOutputStream(target).getChannel();
          in.transferTo(0L, in.size(), out);
        }
        catch (FileNotFoundException e)
        {
          AppLogger.logThrowable(e);
          DialogUtil.showInfo("%s", e.getLocalizedMessage());
        }
        catch (IOException e)
        {
          AppLogger.logThrowable(e);
          DialogUtil.showInfo("%s", e.getLocalizedMessage());
        }
        finally
        {
          // Each channel is closed in its own try, so a failing close on one still lets the other
          // close.
          if (in != null) {
            try
            {
              in.close();
            }
            catch (IOException e)
            {
              AppLogger.logThrowable(e);
            }
          }
          if (out != null) {
            try
            {
              out.close();
            }
            catch (IOException e)
            {
              AppLogger.logThrowable(e);
            }
          }
        }
      }
      engine.updateFlag(8192, flag8192);
      engine.clearFlag(4096);
      
      int[] range = { 0, 0, 6123 };
      adjuster.saveFlagRange(range[0], range[1], range[2]);
      
      adjuster.mergeFlagFile(0);
    }
    catch (Throwable t)
    {
      // Lets any Throwable leave saveSlot unchanged although the method declares no checked
      // exceptions.
      throw rethrow(t);
    }
  }
  
  // passes checked exceptions through without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable t)
    throws T
  {
    // The cast is erased at run time, so the original Throwable is thrown as is; callers write
    // throw rethrow(t) so Java's flow rules see the method end there.
    throw (T)t;
  }
}
