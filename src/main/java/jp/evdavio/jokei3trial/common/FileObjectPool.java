/*
 * Keeps an index-addressed list of ByteBufferFile slots. resize throws away all slots and makes
 * new empty ones, while loadAt and writeAt check the index and then pass the call to that slot.
 */
package jp.evdavio.jokei3trial.common;

import java.util.ArrayList;

import jp.evdavio.jokei3trial.DialogUtil;

public final class FileObjectPool {

    public final void clear() {
        objects.clear();
    }

    private boolean isValidIndex(int index) {
        // An index out of range shows an error dialog and makes the caller return false instead of
        // throwing.
        if (index < 0 || index >= objects.size()) {
            DialogUtil.showError("\u4f5c\u6210\u3055\u308c\u3066\u3044\u306a\u3044\u30d5\u30a1\u30a4\u30eb\u30aa\u30d6\u30b8\u30a7\u30af\u30c8\u3092\u4f7f\u7528\u3057\u3088\u3046\u3068\u3057\u3066\u3044\u307e\u3059");
            return false;
        } else {
            return true;
        }
    }

    public final void resize(int size) {
        
        // ファイルプール初期化
        objects.clear();
        // Old slots and their data are dropped even when the size is unchanged; a size of 0 or
        // below leaves the pool empty.
        for (int i = 0; i < size; i++) {
            objects.add(new ByteBufferFile());
        }
    }

    public final boolean loadAt(String filename, int index) {
        if (!isValidIndex(index)) {
            return false;
        } else {
            return ((ByteBufferFile) objects.get(index)).load(filename);
        }
    }

    public final boolean writeAt(String filename, int index) {
        if (!isValidIndex(index))
            return false;
        else
            return ((ByteBufferFile) objects.get(index)).save(filename);
    }

    private final ArrayList objects = new ArrayList();
}
