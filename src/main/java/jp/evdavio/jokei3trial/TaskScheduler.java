package jp.evdavio.jokei3trial;

import java.util.Arrays;

/**
 * Array-backed task list; every method locks this scheduler, so tasks may be added from other
 * threads.
 */
public final class TaskScheduler
{
  private int count;
  private TimedTask[] tasks = new TimedTask[16];

  /**
   * Nulls the used slots so cleared tasks are no longer referenced.
   */
  public final synchronized void clear()
  {
    if (this.count > 0)
    {
      TimedTask[] arrayOfTimedTask = this.tasks;
      int i = this.count;
      Arrays.fill(arrayOfTimedTask, 0, i, null);
      this.count = 0;
    }
  }

  /**
   * Entries must be non-null, since runDue calls isExpired on each one. Capacity doubles when
   * full: 16, 32, 64.
   */
  public final synchronized void add(TimedTask paramTimedTask)
  {
    if (this.tasks.length == this.count)
    {
      TimedTask[] arrayOfTimedTask = new TimedTask[this.tasks.length * 2];
      System.arraycopy(this.tasks, 0, arrayOfTimedTask, 0, this.count);
      this.tasks = arrayOfTimedTask;
    }
    TimedTask[] arrayOfTimedTask1 = this.tasks;
    int i = this.count;
    this.count = (i + 1);
    arrayOfTimedTask1[i] = paramTimedTask;
  }

  /**
   * Tasks run while the lock is held, so add and remove from other threads wait until the pass
   * ends.
   */
  public final synchronized void runDue()
  {
    long l = System.currentTimeMillis();
    // count is read on every step, so a task added during the pass is checked in the same pass.
    for (int i = 0; i < this.count; i++)
    {
      TimedTask localTimedTask = this.tasks[i];
      if (localTimedTask.isExpired(l))
      {
        localTimedTask.execute();
        // The time is read again after execute, so lastRun marks when the task finished.
        l = System.currentTimeMillis();
        localTimedTask.setLastRun(l);
      }
    }
  }

  /**
   * Removes every entry that is the same object, not just the first.
   */
  public final synchronized void remove(TimedTask paramTimedTask)
  {
    TimedTask[] arrayOfTimedTask = this.tasks;
    int i = this.count;
    int j = 0;
    int k = 0;
    // Compact the remaining tasks to the front of the array
    while (j < i)
    {
      if (arrayOfTimedTask[j] != paramTimedTask)
      {
        int m = k + 1;
        arrayOfTimedTask[k] = arrayOfTimedTask[j];
        k = m;
      }
      j++;
    }
    this.count = k;
    // Clears the freed tail so removed tasks are no longer referenced.
    for (int n = k; n < j; n++)
      arrayOfTimedTask[n] = null;
  }
}
