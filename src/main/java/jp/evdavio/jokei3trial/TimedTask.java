/*
 * Base for periodic work: a task is due once strictly more than interval ms, 15 by default, have
 * passed since lastRun, which TaskScheduler sets after each run.
 */
package jp.evdavio.jokei3trial;

public abstract class TimedTask
{
  private long lastRun = 0L;
  private long interval = 15L;

  public final void setLastRun(long time)
  {
    this.lastRun = time;
  }

  public final void setInterval(long interval)
  {
    this.interval = interval;
  }

  public abstract void execute();

  public final boolean isExpired(long now)
  {
    return this.lastRun + this.interval < now;
  }
}
