/*
 * Extends a previous pair comparator with a tie-breaker on the top edge of the node's bounds, in
 * ascending order.
 */
package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

class QueryCandidatesThenBy2<S>(
    private val previous: Comparator<Pair<CompactUiNode, S>>,
) : Comparator<Pair<CompactUiNode, S>> {
    override fun compare(a: Pair<CompactUiNode, S>, b: Pair<CompactUiNode, S>): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // Among ties, a node with top 40 sorts before one with top 120; the pair's second value is
        // ignored.
        return compareValues(a.first.bounds.top, b.first.bounds.top)
    }
}
