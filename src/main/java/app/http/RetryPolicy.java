/*
 * Decides whether to retry after an IOException, given how many executions have happened.
 */
package app.http;

import i5.f_2;

import java.io.IOException;

public interface RetryPolicy {
    boolean shouldRetry(IOException exception, int executionCount, f_2 httpContext);
}
