/*
 * Keeps a growable array of TimedTask objects and, each time runDue is polled, runs every task
 * whose interval has passed. GameEngine.update calls runDue on every pass. Every method locks the
 * scheduler, so add, remove and clear from other threads cannot interleave with a run.
 */
package jp.evdavio.jokei3trial;

import java.util.Arrays;

public final class TaskScheduler
{
  private int count;
  private TimedTask[] tasks = new TimedTask[16];

  public final synchronized void clear()
  {
    if (this.count > 0)
    {
      Arrays.fill(this.tasks, 0, this.count, null);
      this.count = 0;
    }
  }

  public final synchronized void add(TimedTask task)
  {
    // A full array doubles, for example from 16 slots to 32.
    if (this.tasks.length == this.count)
    {
      TimedTask[] grown = new TimedTask[this.tasks.length * 2];
      System.arraycopy(this.tasks, 0, grown, 0, this.count);
      this.tasks = grown;
    }
    int index = this.count;
    this.count = (index + 1);
    this.tasks[index] = task;
  }

  public final synchronized void runDue()
  {
    long now = System.currentTimeMillis();
    for (int i = 0; i < this.count; i++)
    {
      TimedTask task = this.tasks[i];
      if (task.isExpired(now))
      {
        task.execute();
        // The clock is re-read after each task, so later checks see the current time and this
        // task's next interval counts from when it finished.
        now = System.currentTimeMillis();
        task.setLastRun(now);
      }
    }
  }

  public final synchronized void remove(TimedTask task)
  {
    TimedTask[] tasks = this.tasks;
    int count = this.count;
    int from = 0;
    int to = 0;
    // Compact the remaining tasks to the front of the array
    while (from < count)
    {
      if (tasks[from] != task)
      {
        int next = to + 1;
        tasks[to] = tasks[from];
        to = next;
      }
      from++;
    }
    this.count = to;
    // Clears the vacated tail so removed tasks are no longer referenced. A task that is absent
    // leaves the array unchanged, and every duplicate is removed.
    for (int n = to; n < from; n++)
      tasks[n] = null;
  }
}
