/*
 * Top-level constant, reached from Java through the class TaskerKt, giving SimpleTasker's default
 * debounce.
 */
@file:JvmName("TaskerKt")

package nlsn.emm.vpn.utils

const val DEFAULT_USER_INTERACTION_DEBOUNCE = 300L
