/*
 * Carries an optional tool result and token usage, plus a reason that defaults to empty.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage

internal data class LocalFastPathRepairOutcome(
  val result: LocalToolResult? = null,
  val tokenUsage: RunTokenUsage? = null,
  val reason: String = "",
)
