package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Extends a previous node comparator so that ties are broken by the left edge of the bounds, in
 * ascending order.
 */
class SortCompactNodesThenBy2(
    private val previous: Comparator<CompactUiNode>,
) : Comparator<CompactUiNode> {
    override fun compare(a: CompactUiNode, b: CompactUiNode): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // For example, among tied nodes, one with left 0 sorts before one with left 80.
        return compareValues(a.bounds.left, b.bounds.left)
    }
}
