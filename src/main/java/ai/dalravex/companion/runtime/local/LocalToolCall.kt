/*
 * Pairs a tool id with one string of input for it.
 */
package ai.dalravex.companion.runtime.local

data class LocalToolCall(val toolId: String, val input: String)
