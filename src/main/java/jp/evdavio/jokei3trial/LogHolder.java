package jp.evdavio.jokei3trial;

import java.util.Calendar;

/**
 * Holder class: the logger is built the first time fileLogger is read, not when the app starts.
 */
final class LogHolder
{
  static final FileLogger fileLogger;

  static
  {
    Calendar localCalendar = Calendar.getInstance();
    short s = (short)localCalendar.get(1);
    // Calendar months start at 0, so 1 is added: month index 2 prints as "03".
    byte b2 = (byte)localCalendar.get(2);
    byte b3 = (byte)localCalendar.get(5);
    Object[] arrayOfObject = new Object[3];
    arrayOfObject[0] = Integer.valueOf(s);
    arrayOfObject[1] = Integer.valueOf(1 + b2);
    arrayOfObject[2] = Integer.valueOf(b3);
    // The date is fixed when the class is first used, so one process writes one file even if the
    // date changes.
    String str = String.format("log_%04d%02d%02d.txt", arrayOfObject);
    fileLogger = new FileLogger(str, false);
  }
}
