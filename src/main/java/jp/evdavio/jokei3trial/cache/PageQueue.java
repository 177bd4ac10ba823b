package jp.evdavio.jokei3trial.cache;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * status goes from 0 (waiting) to 1 (taken), then to 2 (done) or 3 (failed). takenByKey holds
 * only taken keys, so one key is never handed out twice at once.
 */
public final class PageQueue {
    private final ArrayList<LayoutItem> entries = new ArrayList<>();
    private final HashMap<String, LayoutItem> takenByKey = new HashMap<>();
    private int head;

    public final synchronized LayoutItem getOrCreate(String name, int type, int queueIndex) {
        LayoutItem entry;
        entry = this.takenByKey.get(name);
        if (entry == null) {
            entry = new LayoutItem(name, type, queueIndex, Integer.MAX_VALUE);
            // Inserting at head puts this entry before every waiting one, so the next acquire
            // returns it first.
            this.entries.add(this.head, entry);
        }
        return entry;
    }

    public final synchronized LayoutItem acquire(boolean checkOffset, int scriptPosition) {
        LayoutItem entry;
        // Skip leading entries that are already finished or whose offset the script has passed
        while (this.head < this.entries.size()) {
            LayoutItem first = this.entries.get(this.head);
            if ((!checkOffset || first.getOffset() >= scriptPosition) && first.getStatus() != 2) {
                break;
            }
            // head only grows, so a skipped entry is not seen again until clear resets it.
            this.head++;
        }
        int i = this.head;
        while (true) {
            if (i >= this.entries.size()) {
                entry = null;
                break;
            }
            entry = this.entries.get(i);
            if (entry.getStatus() == 0 && this.takenByKey.get(entry.getKey()) == null) {
                this.takenByKey.put(entry.getKey(), entry);
                entry.setStatus(1);
                break;
            }
            i++;
        }
        return entry;
    }

    public final synchronized void clear() {
        this.entries.clear();
        this.head = 0;
    }

    public final void add(String name, int type, int queueIndex, int offset) {
        this.entries.add(new LayoutItem(name, type, queueIndex, offset));
    }

    public final synchronized void release(LayoutItem entry) {
        this.takenByKey.remove(entry.getKey());
    }
}
