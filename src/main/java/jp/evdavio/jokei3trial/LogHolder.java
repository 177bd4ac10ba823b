/*
 * Builds, on first use of the class, the single FileLogger that AppLogger writes to. Its file is
 * named log_ plus the four-digit year and two-digit month and day.
 */
package jp.evdavio.jokei3trial;

import java.util.Calendar;

final class LogHolder
{
  static final FileLogger fileLogger;

  static
  {
    Calendar calendar = Calendar.getInstance();
    short year = (short)calendar.get(Calendar.YEAR);
    byte month = (byte)calendar.get(Calendar.MONTH);
    byte day = (byte)calendar.get(Calendar.DAY_OF_MONTH);
    Object[] args = new Object[3];
    args[0] = Integer.valueOf(year);
    // Calendar months count from 0, so 1 is added.
    args[1] = Integer.valueOf(1 + month);
    args[2] = Integer.valueOf(day);
    String fileName = String.format("log_%04d%02d%02d.txt", args);
    fileLogger = new FileLogger(fileName, false);
  }
}
