package nlsn.emm.vpn.utils

import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeout

import nlsn.emm.vpn.model.CustomException
import nlsn.emm.vpn.model.TimeoutException

/**
 * Work class of Tasker pattern
 */
class SimpleTasker<Y>(
    owner: String,
    debounce: Long = DEFAULT_USER_INTERACTION_DEBOUNCE, // prevents multiple same requests in some time span
    errorIsMajor: Boolean = false,
    timeoutMs: Long = 10000L
): Tasker<Boolean, Y>(owner, debounce, errorIsMajor, timeoutMs) {

    /**
     * Core method of tasker class
     *
     * @return result or throws extension of CustomException if not possible to calc result
     */
    suspend fun get(): Y {
        processingRepo.notify(owner, true)

        // Responses whose ordinal is above this value come from a request issued after this point,
        // so older responses are skipped.
        val lastTask = ordinal
        // The waiter is started before the request is emitted, so a fast response can still be
        // matched.
        val resp = GlobalScope.async {
            try {
                withTimeout(timeoutMs) {
                    responses.first { it.ordinal > lastTask }
                }
            }
            catch (e: Exception) {
                val timeout = TimeoutException(owner)
                processingRepo.notify(owner, timeout, errorIsMajor)
                TaskResult(lastTask + 1, true, null, timeout)
            }
        }.also {
            writeRequests.emit(true)
        }

        resp.await().also {
            it.error?.let {
                onError(it)
                throw it
            }
            return it.result
        }
    }

    /**
     * Send mode of calling tasker. Swallows CustomException
     *
     */
    suspend fun send() {
        // Only CustomException is swallowed; other exceptions still propagate.
        try {
            get()
        }
        catch (e: CustomException) {  }
    }
}
