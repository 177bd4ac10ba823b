/*
 * Pairs an integer id with a rectangle given by left, top, right and bottom edges, for hit testing
 * in RegionList.
 */
package jp.evdavio.jokei3trial.common;

import android.graphics.Rect;

public final class RegionEntry {
    public RegionEntry(int id, int x, int y, int right, int bottom) {
        this.id = id;
        bounds = new Rect(x, y, right, bottom);
    }

    public Rect bounds;
    public int id;
}
