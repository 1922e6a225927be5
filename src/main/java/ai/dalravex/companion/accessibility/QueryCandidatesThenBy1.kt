/*
 * Extends a previous pair comparator with a tie-breaker on the node's window, in ascending order.
 */
package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

class QueryCandidatesThenBy1<S>(
    private val previous: Comparator<Pair<CompactUiNode, S>>,
) : Comparator<Pair<CompactUiNode, S>> {
    override fun compare(a: Pair<CompactUiNode, S>, b: Pair<CompactUiNode, S>): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // Only the node half of each pair is read, so pairs with equal windows and different
        // second values still compare as zero here.
        return compareValues(a.first.window, b.first.window)
    }
}
