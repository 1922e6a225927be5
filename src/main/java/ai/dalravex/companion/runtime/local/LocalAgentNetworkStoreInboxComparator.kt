/*
 * Compares AgentConversationMessage values by createdAt for a descending sort.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.AgentConversationMessage
import kotlin.comparisons.compareValues

internal class LocalAgentNetworkStoreInboxComparator<T> : Comparator<Any> {

	// Newest message first.
	override fun compare(
		a: Any,
		b: Any
	): Int {
		// b comes first to reverse the order; missing times become 0L, which places them last.
		return compareValues(
			(b as AgentConversationMessage).createdAt ?: 0L,
			(a as AgentConversationMessage).createdAt ?: 0L
		)
	}
}
