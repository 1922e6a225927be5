/*
 * An exception that stops a local fast path and carries the reason, optionally with token usage.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage

class LocalFastPathStoppedException(
    val reason: String,
    val tokenUsage: RunTokenUsage? = null,
) : RuntimeException(reason)
