/*
 * Extends a previous pair comparator so that, among ties, pairs whose node has the input flag set
 * come first.
 */
package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.Pair
import kotlin.comparisons.compareValues

class QueryCandidatesThenByDescending1<S>(
    private val previous: Comparator<Pair<CompactUiNode, S>>,
) : Comparator<Pair<CompactUiNode, S>> {
    override fun compare(a: Pair<CompactUiNode, S>, b: Pair<CompactUiNode, S>): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // Swapping a and b reverses the order: input true maps to 1 and sorts before false, which
        // maps to 0, when the earlier keys tie.
        return compareValues(if (b.first.input) 1 else 0, if (a.first.input) 1 else 0)
    }
}
