package jp.evdavio.jokei3trial;

/**
 * Every call writes to one file logger, which is created on the first call.
 */
public final class AppLogger
{
  public static void logMessage(String paramString)
  {
    FileLogger localFileLogger = LogHolder.fileLogger;
    localFileLogger.log(null, paramString);
  }

  public static void logThrowable(Throwable paramThrowable)
  {
    FileLogger localFileLogger = LogHolder.fileLogger;
    localFileLogger.log(paramThrowable, null);
  }

  /**
   * Either the throwable or the message may be passed as null.
   */
  public static synchronized void logThrowableWithMessage(Throwable paramThrowable, String paramString)
  {
    FileLogger localFileLogger = LogHolder.fileLogger;
    localFileLogger.log(paramThrowable, paramString);
  }
}
