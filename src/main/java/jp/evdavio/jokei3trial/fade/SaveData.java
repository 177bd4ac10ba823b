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

/**
 * Save records live in the game state buffer as 60-byte records starting at offset 2.
 */
public final class SaveData
{
  /**
   * paramInt is the 0-based record index. The layout is used (1 byte), year (2), month, day, hour,
   * minute and second (1 each), then 26 chars (52 bytes), for 60 in all.
   */
  public static SaveSlot readSlot(DataBlock paramDataBlock, int paramInt, SaveSlot paramSaveSlot)
  {
    ByteBuffer localByteBuffer = paramDataBlock.buffer;
    
    // each slot record is 60 bytes, starting at offset 2
    ((Buffer)localByteBuffer).position(paramInt * 60 + 2);
    
    paramSaveSlot.used = localByteBuffer.get();
    
    paramSaveSlot.year = localByteBuffer.getShort();
    paramSaveSlot.month = localByteBuffer.get();
    paramSaveSlot.day = localByteBuffer.get();
    
    paramSaveSlot.hour = localByteBuffer.get();
    paramSaveSlot.minute = localByteBuffer.get();
    paramSaveSlot.second = localByteBuffer.get();
    for (int i = 0; i < paramSaveSlot.title.length; i++)
    {
      char c = localByteBuffer.getChar();
      // A high surrogate in the last position is not stored, so no unpaired half is kept. That
      // element keeps its earlier value.
      if ((i == paramSaveSlot.title.length - 1) && (Character.isHighSurrogate(c))) {
        break;
      }
      paramSaveSlot.title[i] = c;
    }
    return paramSaveSlot;
  }
  
  public static void resetSaveState()
  {
    new LayoutAdjuster().copyFlagRange(0, 0, 6123);
  }
  
  public static void loadSlot(int paramInt)
    throws AI6ScriptException
  {
    GameEngine2 localGameEngine2 = GameEngine2.getInstance();
    DataBlock localDataBlock = localGameEngine2.getGameState();
    
    // Slot numbers are 1-based. Auto slots are first mapped through the rotation.
    paramInt = resolveSlot(localDataBlock, paramInt);
    
    LayoutAdjuster localLayoutAdjuster = new LayoutAdjuster();
    localLayoutAdjuster.swapFlags(0);
    localLayoutAdjuster.isFlagSetOnCurrent(paramInt);
    
    ValueList localValueList = localDataBlock.primary;
    // Primary value 55 is kept across the load and restored afterwards.
    int i = localValueList.get(55).getNumber();
    
    localLayoutAdjuster.writeFlagBuffer(0, 50, 21);
    
    SaveCommand localSaveCommand = new SaveCommand();
    localSaveCommand.onSlotLoad(paramInt);
    
    localValueList.get(55).setNumber(i);
    
    // Stores the current movie setting back into the loaded state.
    localDataBlock.bytes[4090] = ((byte)GameSettings.movieEnabled.getValue());
    
    // This always raises, so loadSlot never returns normally.
    AI6ScriptException.raise(ExitReason.FlagLoad);
  }
  
  private static boolean isAutoSlot(int paramInt)
  {
    // Slots 91 to 100 inclusive, ten in all.
    return (91 <= paramInt) && (paramInt < 101);
  }
  
  /**
   * Slot 101 sets value 70, slot 91 sets 57 and 53, and any other slot sets 53.
   * TitleScreen.isEnabled reads these values.
   */
  public static void applyUnlocks(DataBlock paramDataBlock, int paramInt)
  {
    ValueList localValueList = paramDataBlock.primary;
    if (paramInt == 101)
    {
      localValueList.get(70).setNumber(1);
    }
    else if (paramInt == 91)
    {
      localValueList.get(57).setNumber(1);
      localValueList.get(53).setNumber(1);
    }
    else
    {
      localValueList.get(53).setNumber(1);
    }
  }
  
  // auto slots 91..100 rotate relative to the start index stored at offset 6122
  public static int resolveSlot(DataBlock paramDataBlock, int paramInt)
  {
    if (isAutoSlot(paramInt))
    {
      int i = paramDataBlock.buffer.get(6122);
      int j = (paramInt - 91 - i + 10) % 10;
      return 91 + j;
    }
    return paramInt;
  }
  
  public static void saveSlot(int paramInt)
  {
    try
    {
      GameEngine2 localGameEngine2 = GameEngine2.getInstance();
      DataBlock localDataBlock = localGameEngine2.getGameState();
      int i = resolveSlot(localDataBlock, paramInt);
      
      // Converts the slot number to the 0-based record index.
      int j = i - 1;
      
      ValueList localValueList = localDataBlock.secondary;
      String str = localValueList.get(51).getText();
      
      SaveSlot localSaveSlot = new SaveSlot();
      Calendar localCalendar = Calendar.getInstance();
      
      localSaveSlot.used = 1;
      
      // Calendar MONTH is 0-based (January is 0) and is stored unchanged. Fields 1, 2, 5, 11, 12
      // and 13 are YEAR, MONTH, DAY_OF_MONTH, HOUR_OF_DAY, MINUTE and SECOND.
      localSaveSlot.year = ((short)localCalendar.get(1));
      localSaveSlot.month = ((byte)localCalendar.get(2));
      localSaveSlot.day = ((byte)localCalendar.get(5));
      
      localSaveSlot.hour = ((byte)localCalendar.get(11));
      localSaveSlot.minute = ((byte)localCalendar.get(12));
      localSaveSlot.second = ((byte)localCalendar.get(13));
      
      int k = localSaveSlot.title.length;
      for (int m = 0; m < k; m++) {
        // Shorter titles are padded with 0. A title that fills all 26 chars keeps 25 of them plus
        // '…'.
        localSaveSlot.title[m] = (m < str.length() ? str.charAt(m) : 0);
      }
      if (localSaveSlot.title[(k - 1)] != 0) {
        localSaveSlot.title[(k - 1)] = '…';
      }
      ByteBuffer localByteBuffer = localDataBlock.buffer;
      
      ((Buffer)localByteBuffer).position(j * 60 + 2);
      
      localByteBuffer.put(localSaveSlot.used);
      
      localByteBuffer.putShort(localSaveSlot.year);
      localByteBuffer.put(localSaveSlot.month);
      localByteBuffer.put(localSaveSlot.day);
      
      localByteBuffer.put(localSaveSlot.hour);
      localByteBuffer.put(localSaveSlot.minute);
      localByteBuffer.put(localSaveSlot.second);
      for (int n = 0; n < localSaveSlot.title.length; n++) {
        localByteBuffer.putChar(localSaveSlot.title[n]);
      }
      // The last manual slot is recorded as a 0-based short at offset 6120. Slot 101 and the auto
      // slots never update it.
      if ((paramInt != 101) && (!isAutoSlot(paramInt))) {
        localDataBlock.buffer.putShort(6120, (short)(paramInt - 1));
      }
      // Flag 4096 is held for the duration of the save. The earlier state of flag 8192 is put back
      // afterwards.
      localGameEngine2.setFlag(4096);
      
      boolean bool = localGameEngine2.clearFlag(8192);
      
      LayoutAdjuster localLayoutAdjuster = new LayoutAdjuster();
      applyUnlocks(localDataBlock, paramInt);
      
      localLayoutAdjuster.isFlagSetSecondaryOnCurrent(i);
      
      SaveCommand localSaveCommand = new SaveCommand();
      if (paramInt != 101) {
        localSaveCommand.restoreState();
      }
      localSaveCommand.onSlotSave(i);
      // Copies file 0 to the slot's file. A failed copy is reported but does not abort the rest of
      // the save.
      if (paramInt != 101)
      {
        String str1 = GameSettings.thumbnailFileName(i);
        String str2 = GameSettings.thumbnailFileName(0);
        
        File localFile1 = new File(str2);
        File localFile2 = new File(str1);
        
        FileChannel localFileChannel1 = null;
        FileChannel localFileChannel2 = null;
        try
        {
          localFileChannel1 = new FileInputStream(localFile1).getChannel();
          localFileChannel2 = new FileOutputStream(localFile2).getChannel();
          localFileChannel1.transferTo(0L, localFileChannel1.size(), localFileChannel2);
        }
        catch (FileNotFoundException localFileNotFoundException)
        {
          AppLogger.logThrowable(localFileNotFoundException);
          DialogUtil.showInfo("%s", localFileNotFoundException.getLocalizedMessage());
        }
        catch (IOException localIOException)
        {
          AppLogger.logThrowable(localIOException);
          DialogUtil.showInfo("%s", localIOException.getLocalizedMessage());
        }
        finally
        {
          if (localFileChannel1 != null) {
            try
            {
              localFileChannel1.close();
            }
            catch (IOException localIOException2)
            {
              AppLogger.logThrowable(localIOException2);
            }
          }
          if (localFileChannel2 != null) {
            try
            {
              localFileChannel2.close();
            }
            catch (IOException localIOException3)
            {
              AppLogger.logThrowable(localIOException3);
            }
          }
        }
      }
      localGameEngine2.updateFlag(8192, bool);
      localGameEngine2.clearFlag(4096);
      
      int[] arrayOfInt = { 0, 0, 6123 };
      localLayoutAdjuster.copyFlagsBack(arrayOfInt[0], arrayOfInt[1], arrayOfInt[2]);
      
      localLayoutAdjuster.swapFlags(0);
    }
    catch (Throwable localThrowable)
    {
      // Every throwable, checked or not, propagates unchanged.
      throw rethrow(localThrowable);
    }
  }
  
  // passes checked exceptions through without declaring them
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable paramThrowable)
    throws T
  {
    throw (T)paramThrowable;
  }
}
