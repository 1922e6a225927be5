package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

/**
 * Orders pairs by their Int first component in ascending order and ignores the second; equal keys
 * compare as zero.
 */
class ComputeNearbyLabelContextSortedBy1<S> : Comparator<Pair<Int, S>> {
    override fun compare(a: Pair<Int, S>, b: Pair<Int, S>): Int {
        return compareValues(a.first, b.first)
    }
}
