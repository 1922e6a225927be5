/*
 * Sorts AgentConversationMessage values by createdAt in ascending order, oldest first.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.AgentConversationMessage
import kotlin.comparisons.compareValues

internal class LocalAgentNetworkStoreListMessagesComparator<T> : Comparator<Any> {

	override fun compare(
		a: Any,
		b: Any
	): Int {
		// A null createdAt counts as 0L, so undated messages come before any positive timestamp.
		return compareValues(
			(a as AgentConversationMessage).createdAt ?: 0L,
			(b as AgentConversationMessage).createdAt ?: 0L
		)
	}
}
