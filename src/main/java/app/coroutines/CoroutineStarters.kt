@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package app.coroutines

import kotlinx.coroutines.COMPLETING_WAITING_CHILDREN
import kotlinx.coroutines.CompletedExceptionally
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.internal.ScopeCoroutine
import kotlinx.coroutines.internal.restoreThreadContext
import kotlinx.coroutines.internal.updateThreadContext
import kotlinx.coroutines.unboxState
import kotlin.coroutines.Continuation
import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.intrinsics.startCoroutineUninterceptedOrReturn
import kotlin.coroutines.jvm.internal.probeCoroutineCreated
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

/** Runs this block at once in the current thread, inside the thread context of [completion].
 * * If the block does not suspend, its result or failure is passed straight to [completion].
 * *
 * @param T the type of the result the coroutine
 * @param R the type of receiver object
 * *
 * @param receiver receiver object for the coroutine's code block
 * *
 * @param completion your call's completion
 */
fun <R, T> (suspend R.() -> T).startCoroutineCancellable(
        receiver: R, completion: Continuation<T>
    ) {

    // Later resumes go through the returned continuation so that debug probes can track this
    // coroutine.
    val out = probeCoroutineCreated(completion)
    val resultValue = try {

        val context = completion.context

        // The thread context of completion is installed only while the block runs synchronously,
        // and is restored even if the block throws.
        val oldValue = updateThreadContext(context, null)
        try {
            startCoroutineUninterceptedOrReturn(receiver, out)
        } finally {
            restoreThreadContext(context, oldValue)
        }

    } catch (e: Throwable) {

        // A synchronous throw completes the coroutine instead of reaching the caller; returning
        // here stops a second resume.
        out.resumeWithException(e)
        return

    }

    // COROUTINE_SUSPENDED means the block will resume out by itself later.
    if (resultValue !== COROUTINE_SUSPENDED) {
        @Suppress("UNCHECKED_CAST")
        out.resume(resultValue as T)
    }
}

/** Runs the block at once in this scope coroutine and completes the coroutine with its result;
 * returns the unboxed final state, or [COROUTINE_SUSPENDED] while the block or children are still running. */
internal fun <T, R> ScopeCoroutine<T>.runInScope(receiver: R, block: suspend R.() -> T): Any? {

    // A throw is wrapped so that it follows the same completion path as a returned value.
    val valueOfBlock = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    val result = when {
        valueOfBlock === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        else -> {
            // COMPLETING_WAITING_CHILDREN means children are still active, so the caller gets
            // COROUTINE_SUSPENDED and the result comes on resumption.
            val state = this.makeCompletingOnce(valueOfBlock)
            when {
                state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                // The scope's failure is thrown straight to the caller instead of being returned.
                state is CompletedExceptionally  -> throw  state.cause
                else -> state.unboxState()
            }
        }
    }

    return result
}

/** Like [runInScope], but a timeout of this very coroutine does not fail the call:
 * the block's own result is returned instead, unless the block itself failed. */
internal fun <T, R> ScopeCoroutine<T>.runInScopeChecked(receiver: R, block: suspend R.() -> T): Any? {

    val valueOfBlock = try {
        block.startCoroutineUninterceptedOrReturn(receiver, this)
    } catch (e: Throwable) {
        CompletedExceptionally(e)
    }

    val result = when {
        valueOfBlock === COROUTINE_SUSPENDED -> COROUTINE_SUSPENDED
        else -> {
            val state = this.makeCompletingOnce(valueOfBlock)
            when {
                state === COMPLETING_WAITING_CHILDREN -> COROUTINE_SUSPENDED
                state is CompletedExceptionally  -> {

                    val cause = state.cause

                    // any failure other than this coroutine's own timeout is rethrown
                    if (cause !is TimeoutCancellationException || cause.coroutine !== this)

                        throw cause

                    // the block's own failure wins over the timeout
                    if (valueOfBlock is CompletedExceptionally)  {
                        throw  valueOfBlock.cause
                    }

                    // otherwise the block's result is returned as it is
                    else valueOfBlock

                } else -> state.unboxState()
            }
        }
    }

    return result
}
