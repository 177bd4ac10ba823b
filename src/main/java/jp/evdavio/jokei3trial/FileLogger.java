package jp.evdavio.jokei3trial;

import java.io.FileWriter;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Appends one timestamped entry per call to fileName under GameSettings.rootPath. Nothing is
 * written while rootPath is unset, and a failed write is dropped, so log never throws. With
 * newFile set, the first write of the process starts the file afresh; otherwise it appends.
 */
public final class FileLogger
{
  private final String fileName;
  private boolean newFile;

  public FileLogger(String paramString, boolean paramBoolean)
  {
    this.fileName = paramString;
    this.newFile = paramBoolean;
  }

  /**
   * Either the throwable or the message may be null; the stack trace follows the message.
   */
  public synchronized void log(Throwable paramThrowable, String paramString)
  {
    try
    {
      if (GameSettings.rootPath == null)
        return;
      String str = GameSettings.rootFilePath("%s", new Object[] { this.fileName });
      PrintWriter localPrintWriter = new PrintWriter(new FileWriter(str, !this.newFile));
      this.newFile = false;
      try
      {
        localPrintWriter.print(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        if (paramString != null)
          localPrintWriter.print(" " + paramString);
        localPrintWriter.println();
        if (paramThrowable != null)
          paramThrowable.printStackTrace(localPrintWriter);
      }
      finally
      {
        localPrintWriter.close();
      }
    }
    catch (Throwable localThrowable)
    {
    }
  }
}
