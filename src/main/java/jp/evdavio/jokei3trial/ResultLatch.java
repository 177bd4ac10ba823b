/*
 * Pairs a request code with a one-shot latch and a result that stays -1 until it is assigned.
 */
package jp.evdavio.jokei3trial;

import java.util.concurrent.CountDownLatch;

final class ResultLatch
{
  public final CountDownLatch latch = new CountDownLatch(1);
  public final int requestCode;
  public int result;

  public ResultLatch(int requestCode)
  {
    this.requestCode = requestCode;
    this.result = -1;
  }
}
