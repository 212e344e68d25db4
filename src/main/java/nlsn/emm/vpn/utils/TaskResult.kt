/*
 * Carries one task's ordinal, argument, and either its result or a CustomException error.
 */
package nlsn.emm.vpn.utils

import nlsn.emm.vpn.model.CustomException

data class TaskResult<T, Y>(
    val ordinal: Long,
    val argument: T,
    val result: Y,
    val error: CustomException?
)
