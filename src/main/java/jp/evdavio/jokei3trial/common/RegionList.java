/*
 * Keeps rectangular regions in order and maps a point to the id of the first region that contains
 * it.
 */
package jp.evdavio.jokei3trial.common;

import android.graphics.Point;

import java.util.ArrayList;

public final class RegionList {
    public final int indexAt(Point point) {
        int x = point.x;
        int y = point.y;
        for (RegionEntry region : regions) {
            // The region added first wins where regions overlap; Rect.contains includes the left
            // and top edges but not the right and bottom ones, and -1 means no region.
            if (region.bounds.contains(x, y)) return region.id;
        }
        return -1;
    }

    public final void clear() {
        regions.clear();
    }

    public final void add(int id, int x, int y, int w, int h) {
        // Width and height become right and bottom edges, so x 10 and w 20 cover x 10 to 29.
        this.regions.add(new RegionEntry(id, x, y, x + w, y + h));
    }

    private final ArrayList<RegionEntry> regions = new ArrayList<>();
}
