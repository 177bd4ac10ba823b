/*
 * Forwards a message, a throwable, or both to the shared file logger in LogHolder, passing null
 * for whichever part is absent.
 */
package jp.evdavio.jokei3trial;

public final class AppLogger
{
  public static void logMessage(String message)
  {
    LogHolder.fileLogger.log(null, message);
  }

  public static void logThrowable(Throwable error)
  {
    LogHolder.fileLogger.log(error, null);
  }

  public static synchronized void logThrowableWithMessage(Throwable error, String message)
  {
    LogHolder.fileLogger.log(error, message);
  }
}
