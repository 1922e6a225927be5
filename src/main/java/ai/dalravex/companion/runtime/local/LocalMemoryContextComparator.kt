/*
 * Orders runs by most recent update first, because the arguments are swapped; any other element
 * type throws ClassCastException.
 */
package ai.dalravex.companion.runtime.local

import kotlin.comparisons.compareValues

class LocalMemoryContextComparator<T> : Comparator<T> {
    override fun compare(a: T, b: T) = compareValues((b as LocalRuntimeRun).updatedAt, (a as LocalRuntimeRun).updatedAt)
}
