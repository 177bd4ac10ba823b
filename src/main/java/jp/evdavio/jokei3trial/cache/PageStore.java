/*
 * Holds the three download queues and routes entries into them by type: type 5 goes to queue 0,
 * type 1 to queue 2 and every other type to queue 1. load fills queues 0 and 1 from a
 * comma-separated list in the data archive, download threads claim entries through acquire in
 * their own queue order, and finish records the outcome and frees the key. push and pop save and
 * restore queues 0 and 1 as a stack, while queue 2 survives load, push and pop; only clear empties
 * it.
 */
package jp.evdavio.jokei3trial.cache;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.StringTokenizer;

import jp.evdavio.jokei3trial.AppLogger;
import jp.evdavio.jokei3trial.DialogUtil;
import jp.evdavio.jokei3trial.GameEngine2;
import jp.evdavio.jokei3trial.audio.PlayerPool;
import jp.evdavio.jokei3trial.common.AppUtils;
import jp.evdavio.jokei3trial.common.ShiftJisCodec;
import jp.evdavio.jokei3trial.layer.LayerManager;

public final class PageStore {
    /**
     * Indexed by the value indexFor returns; each entry stores that index so finish can find its
     * queue.
     */
    private final PageQueue[] queues;
    /**
     * Hold the queues saved by push; push adds to both and pop and reset remove from both, so they
     * always hold the same count.
     */
    private final ArrayList<PageQueue> queueStack1;
    private final ArrayList<PageQueue> queueStack0;

    public PageStore() {
        this.queueStack1 = new ArrayList<>();
        this.queueStack0 = new ArrayList<>();
        int i = 0;
        this.queues = new PageQueue[3];
        while (true) {
            PageQueue[] pageQueueArr = this.queues;
            if (i < pageQueueArr.length) {
                pageQueueArr[i] = new PageQueue();
                i++;
            } else {
                return;
            }
        }
    }

    // Maps an entry type to the queue that holds it
    private static int indexFor(int type) {
        switch (type) {
            case 1:
                return 2;
            case 5:
                return 0;
            default:
                return 1;
        }
    }

    private void addEntry(String name, int offset, int type) {
        int queue = indexFor(type);
        this.queues[queue].add(name, type, queue, offset);
    }

    public final LayoutItem getEntry(String name, int type) {
        int queue = indexFor(type);
        return this.queues[queue].getOrCreate(name, type, queue);
    }

    /**
     * Returns the first entry claimed in queueOrder, or null when every queue is empty; for order
     * {2,1,0}, queue 2 is tried first, then 1, then 0.
     */
    public final LayoutItem acquire(int[] queueOrder, int scriptPosition) {
        LayoutItem entry;
        for (int queue : queueOrder) {
            boolean checkOffset = queue == 0;
            // Only queue 0 checks the entry's offset against the script position.
            entry = this.queues[queue].acquire(checkOffset, scriptPosition);
            if (entry != null) {
                return entry;
            }
        }
        entry = null;
        return entry;
    }

    public final void clear() {
        for (PageQueue pageQueue : this.queues) {
            pageQueue.clear();
        }
    }

    /**
     * Queue 2 is not cleared, so type-1 entries from earlier lists stay queued alongside new ones.
     */
    public final void load(String listName) {
        for (int i = 0; i < this.queues.length; i++) {
            if (i != 2) {
                this.queues[i].clear();
            }
        }

        ByteBuffer buffer = GameEngine2.getInstance().getDataArchive().read(listName);
        try {
            // A decoding failure throws CharacterCodingException, an IOException, so it reaches
            // the error dialog below.
            String text = Charset.forName(ShiftJisCodec.getCharsetName()).newDecoder().decode(buffer).toString();
            String[] fields = new String[3];
            // Each line is offset,type,name; empty lines vanish because consecutive CR and LF
            // count as one delimiter, and fields past the third are ignored.
            StringTokenizer lines = new StringTokenizer(text, "\r\n");
            while (lines.hasMoreTokens()) {
                StringTokenizer tokens = new StringTokenizer(lines.nextToken(), ",");
                int count = 0;
                while (count < 3 && tokens.hasMoreTokens()) {
                    fields[count++] = tokens.nextToken();
                }
                // Lines with fewer than three fields are ignored
                if (count != 3) {
                    continue;
                }

                // Example: "120,5,foo.png" gives offset 120 and type 5, so foo.png goes to queue 0
                // with offset 120.
                int value = Integer.parseInt(fields[0]);
                int type = Integer.parseInt(fields[1]);
                String name = fields[2];
                switch (type) {
                    // Types 0 and 2 are never queued.
                    case 0:
                    case 2:
                        continue;
                    case 1: {
                        // When the name splits into two, both parts are queued with the same
                        // offset; otherwise the whole name is queued once.
                        String[] names = PlayerPool.splitSoundNames(name);
                        if (names != null) {
                            this.addEntry(names[0], value, type);
                            this.addEntry(names[1], value, type);
                            continue;
                        }
                        break;
                    }
                    case 3:
                        // In high-color mode the type-3 file is requested with the .a16 extension
                        // instead.
                        if (LayerManager.getInstance().isHighColor()) {
                            name = AppUtils.replaceExtension(name, ".a16");
                        }
                        break;
                    default:
                        break;
                }
                this.addEntry(name, value, type);
            }
        } catch (IOException e) {
            AppLogger.logThrowable(e);
            DialogUtil.showError("データリストの解釈に失敗しました%n%s", listName);
        }
    }

    public final void finish(LayoutItem entry, boolean success) {
        if (success) {
            entry.setStatus(2);
            // The version is recorded under the entry's file name only on success.
            RegistryHolder.INSTANCE.putVersion(entry.getFileName(), entry.getVersion());
        } else {
            entry.setStatus(3);
        }
        // Freeing the key lets a later getEntry for the same name create a new entry.
        this.queues[entry.getQueueIndex()].release(entry);
    }

    public final void reset() {
        this.queueStack1.clear();
        this.queueStack0.clear();
    }

    /**
     * The current queues are saved as they are, pending entries included, and new empty ones take
     * their place.
     */
    public final void push() {
        this.queueStack1.add(this.queues[1]);
        this.queueStack0.add(this.queues[0]);
        this.queues[1] = new PageQueue();
        this.queues[0] = new PageQueue();
    }

    /**
     * Each stack is popped only when not empty, so pop with nothing saved leaves the current queue
     * in place.
     */
    public final void pop() {
        int size = this.queueStack1.size();
        if (size > 0) {
            this.queues[1] = this.queueStack1.remove(size - 1);
        }
        int size2 = this.queueStack0.size();
        if (size2 > 0) {
            this.queues[0] = this.queueStack0.remove(size2 - 1);
        }
    }
}
