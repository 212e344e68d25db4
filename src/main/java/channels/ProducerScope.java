/*
 * Joins H_2 with the send side; ProducerCoroutine implements it.
 */
package channels;

import kotlinx.coroutines.H_2;

public interface ProducerScope extends H_2, SendChannel {
}
