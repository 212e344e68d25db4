package app.entity;

import org.apache.http.entity.c_2;

/**
 * BufferedEntity holds a length value; the default constructor uses -1.
 */
public class BufferedEntity implements c_2 {
    /**
     * Built by the default constructor, so its length is -1.
     */
    public static final app.entity.BufferedEntity EMPTY = new app.entity.BufferedEntity();
    private final int length;

    public BufferedEntity() {
        this(-1);
    }

    public BufferedEntity(int length) {
        this.length = length;
    }
}
