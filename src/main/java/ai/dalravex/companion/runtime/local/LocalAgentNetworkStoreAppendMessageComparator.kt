/*
 * Sorts AgentConversationMessage values by createdAt, in descending order.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.AgentConversationMessage
import kotlin.comparisons.compareValues

internal class LocalAgentNetworkStoreAppendMessageComparator<T> : Comparator<Any> {

	// Newest message first.
	override fun compare(
		a: Any,
		b: Any
	): Int {
		// Passing b before a reverses the order; a null createdAt counts as 0L, so such messages
		// sort last.
		return compareValues(
			(b as AgentConversationMessage).createdAt ?: 0L,
			(a as AgentConversationMessage).createdAt ?: 0L
		)
	}
}
