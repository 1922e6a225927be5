package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Extends a previous node comparator so that ties are broken by the top edge of the bounds, in
 * ascending order.
 */
class SortCompactNodesThenBy1(
    private val previous: Comparator<CompactUiNode>,
) : Comparator<CompactUiNode> {
    override fun compare(a: CompactUiNode, b: CompactUiNode): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // For example, among tied nodes, one with top 50 sorts before one with top 200.
        return compareValues(a.bounds.top, b.bounds.top)
    }
}
