/*
 * Extends a previous node comparator with a tie-breaker on the actionable flag.
 */
package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.comparisons.compareValues

class CompactNodeByQueryThenBy2(
    private val previous: Comparator<CompactUiNode>,
) : Comparator<CompactUiNode> {
    override fun compare(a: CompactUiNode, b: CompactUiNode): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // False maps to 0 and true to 1 in ascending order, so among ties, non-actionable nodes
        // sort ahead of actionable ones.
        return compareValues(if (a.actionable) 1 else 0, if (b.actionable) 1 else 0)
    }
}
