/*
 * Orders runs oldest first by startedAt; elements that are not LocalRuntimeRun throw
 * ClassCastException.
 */
package ai.dalravex.companion.runtime.local

import kotlin.comparisons.compareValues

class ConversationHistoryComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((a as LocalRuntimeRun).startedAt, (b as LocalRuntimeRun).startedAt)
}
