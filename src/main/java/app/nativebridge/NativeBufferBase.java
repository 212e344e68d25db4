/*
 * Abstract base whose constructor creates an n_2 of the given size and passes it to e.
 */
package app.nativebridge;

import com.sun.jna.n_2;
import com.sun.jna.v_2;

public abstract class NativeBufferBase extends v_2 {
    protected NativeBufferBase(int size) {
        n_2 memory = new n_2(size);
        e(memory);
    }
}
