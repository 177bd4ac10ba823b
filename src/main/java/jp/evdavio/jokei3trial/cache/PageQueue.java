package jp.evdavio.jokei3trial.cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * status goes from 0 (waiting) to 1 (taken), then to 2 (done) or 3 (failed). pagesByKey holds
 * only taken keys, so one key is never handed out twice at once.
 */
public final class PageQueue {
    private final ArrayList<LayoutItem> pages = new ArrayList<>();
    private final HashMap<String, LayoutItem> pagesByKey = new HashMap<>();
    private int head;

    public final synchronized LayoutItem getOrCreate(String str, int sizeBytes, int priority) {
        LayoutItem layoutItem;
        layoutItem = this.pagesByKey.get(str);
        if (layoutItem == null) {
            layoutItem = new LayoutItem(str, sizeBytes, priority, Integer.MAX_VALUE);
            // Inserting at head puts this entry before every waiting one, so the next acquire
            // returns it first.
            this.pages.add(this.head, layoutItem);
        }
        return layoutItem;
    }

    public final synchronized LayoutItem acquire(boolean checkSize, int requiredSize) {
        LayoutItem layoutItem;
        // Skip leading entries that are already finished or too small
        while (this.head < this.pages.size()) {
            LayoutItem layoutItem2 = this.pages.get(this.head);
            if ((!checkSize || layoutItem2.getOffset() >= requiredSize) && layoutItem2.getStatus() != 2) {
                break;
            }
            // head only grows, so a skipped entry is not seen again until clear resets it.
            this.head++;
        }
        int i = this.head;
        while (true) {
            if (i >= this.pages.size()) {
                layoutItem = null;
                break;
            }
            layoutItem = this.pages.get(i);
            if (layoutItem.getStatus() == 0 && this.pagesByKey.get(layoutItem.getKey()) == null) {
                this.pagesByKey.put(layoutItem.getKey(), layoutItem);
                layoutItem.setStatus(1);
                break;
            }
            i++;
        }
        return layoutItem;
    }

    public final synchronized void clear() {
        this.pages.clear();
        this.head = 0;
    }

    public final void add(String str, int i, int i2, int i3) {
        this.pages.add(new LayoutItem(str, i, i2, i3));
    }

    public final synchronized void release(LayoutItem layoutItem) {
        this.pagesByKey.remove(layoutItem.getKey());
    }
}
