package http.release;

import java.util.concurrent.TimeUnit;

/**
 * Using this interface the future to a {@link F4.h_2} can be
 * accessed.
 */
public interface ConnectionFuture extends O4.a_2
{

    /**
     * The timeout is taken together with its own TimeUnit.
     */
    F4.h_2 get(long timeout, TimeUnit unit);

}
