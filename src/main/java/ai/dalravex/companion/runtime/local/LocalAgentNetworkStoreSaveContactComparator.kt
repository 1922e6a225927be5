/*
 * Orders NostrContact values by label, ignoring case.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.NostrContact
import kotlin.comparisons.compareValues

internal class LocalAgentNetworkStoreSaveContactComparator<T> : Comparator<Any> {

	override fun compare(
		a: Any,
		b: Any
	): Int {
		// Labels that differ only in case compare as 0, so a stable sort keeps them in their input
		// order.
		return compareValues(
			(a as NostrContact).label.lowercase(),
			(b as NostrContact).label.lowercase()
		)
	}
}
