package app.entity;

import org.apache.http.entity.c_2;

/**
 * SizedEntity holds a length value; the default constructor uses -1.
 */
public class SizedEntity implements c_2 {
    /**
     * Built by the default constructor, so its length is -1.
     */
    public static final app.entity.SizedEntity EMPTY = new app.entity.SizedEntity();
    private final int length;

    public SizedEntity() {
        this(-1);
    }

    public SizedEntity(int length) {
        this.length = length;
    }
}
