package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.AgentConversation
import kotlin.comparisons.compareValues

internal class LocalAgentNetworkStoreConversationsComparator<T> : Comparator<Any> {

	// Most recently active conversation first, falling back to the update time.
	override fun compare(
		a: Any,
		b: Any
	): Int {
		// Conversations with neither timestamp count as 0 and therefore sort after every dated
		// one.
		return compareValues(
			(b as AgentConversation).lastMessageAt ?: b.updatedAt ?: 0L,
			(a as AgentConversation).lastMessageAt ?: a.updatedAt ?: 0L
		)
	}
}
