/*
 * Extends a previous node comparator with a tie-breaker on the input flag.
 */
package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.comparisons.compareValues

class CompactNodeByQueryThenBy1(
    private val previous: Comparator<CompactUiNode>,
) : Comparator<CompactUiNode> {
    override fun compare(a: CompactUiNode, b: CompactUiNode): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // False maps to 0 and true to 1 in ascending order, so among ties, non-input nodes come
        // first.
        return compareValues(if (a.input) 1 else 0, if (b.input) 1 else 0)
    }
}
