/*
 * Orders Sprite objects by ascending z-order, lower values first, by subtracting one z-order from
 * the other.
 */
package jp.evdavio.jokei3trial.layer;

import java.util.Comparator;

public final class ZOrderComparator implements Comparator {
   @Override
   public final int compare(Object a, Object b) {
      Sprite sa = (Sprite)a;
      Sprite sb = (Sprite)b;
      int result = sa.getZOrder() - sb.getZOrder();
      return result;
   }
}
