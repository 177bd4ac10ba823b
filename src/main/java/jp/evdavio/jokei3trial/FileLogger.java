/*
 * Writes a dated line, and optionally a stack trace, to a log file. The file is opened and closed
 * on every call, so each entry is on disk by the time log returns.
 */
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

  public FileLogger(String fileName, boolean newFile)
  {
    this.fileName = fileName;
    this.newFile = newFile;
  }

  /**
   * Either the throwable or the message may be null; the stack trace follows the message.
   */
  public synchronized void log(Throwable error, String message)
  {
    try
    {
      if (GameSettings.rootPath == null)
        return;
      String path = GameSettings.rootFilePath("%s", new Object[] { this.fileName });
      // The file is opened before newFile is cleared, so only this first open can truncate. Every
      // later call appends.
      PrintWriter writer = new PrintWriter(new FileWriter(path, !this.newFile));
      this.newFile = false;
      try
      {
        // The timestamp is local time to the second, followed by a space and the message when one
        // is given.
        writer.print(new SimpleDateFormat("yyyy/MM/dd HH:mm:ss").format(new Date()));
        if (message != null)
          writer.print(" " + message);
        writer.println();
        if (error != null)
          error.printStackTrace(writer);
      }
      finally
      {
        // Closed in finally, so the file is released even when printing fails.
        writer.close();
      }
    }
    catch (Throwable ignored)
    {
    }
  }
}
