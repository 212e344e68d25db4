package nmp.util;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

/**
 * Pool of reusable objects, capped at maxSize. Subclasses override create to build new items.
 */
public abstract class ListCache<T> {
    public int createdCount;
    private final String logTag;
    protected final CacheConfig stats = CacheConfig.getInstance();
    protected final List<T> items = new ArrayList<>();
    protected final int maxSize;
    protected boolean maxWarned;
    private int lastSize = -1;
    private int lastCreated = -1;

    public ListCache(String tag, int size) {
        this.logTag = tag + ":ListCache";
        this.maxSize = size;
    }

    public T acquire(Object arg1) {
        // Takes from the tail so the removal does not shift elements. When the pool is empty,
        // create runs and createdCount goes up, even if create returns null.
        T obj = this.items.size() > 0 ? this.items.remove(this.items.size() - 1) : null;
        if (obj == null) {
            obj = create(arg1);
            this.createdCount++;
        }
        return obj;
    }

    protected T create(Object arg1) {
        return null;
    }

    /**
     * Compares against the values saved by the last describe; both start at -1, so this is true
     * before the first describe.
     */
    public boolean hasChanged() {
        if (this.lastSize != this.items.size() || this.lastCreated != this.createdCount) {
            return true;
        }
        return false;
    }

    public void release(T item){
        // Items beyond maxSize are dropped; addAll does not apply this limit.
        if(this.maxSize > this.items.size()){
            this.items.add(item);
        }else if(!this.maxWarned){
            //Warn only once
            this.maxWarned = true;
            Log.w(this.logTag, "Reached MAX cache size: " + this.maxSize);
        }
    }

    public void addAll(List<T> itemList){
        this.items.addAll(itemList);
    }

    public String describe(StringBuilder buffer) {
        buffer.delete(0, buffer.length());
        buffer.append(this.logTag);
        buffer.append(":");
        buffer.append(" ");
        buffer.append(this.items.size());
        buffer.append(" ");
        buffer.append("-");
        buffer.append(" ");
        buffer.append(this.createdCount);
        this.lastSize = this.items.size();
        this.lastCreated = this.createdCount;
        return buffer.toString();
    }
}
