package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Extends a previous node comparator so that ties are broken by node id, in ascending order.
 */
class SortCompactNodesThenBy3(
    private val previous: Comparator<CompactUiNode>,
) : Comparator<CompactUiNode> {
    override fun compare(a: CompactUiNode, b: CompactUiNode): Int {
        val previousResult = previous.compare(a, b)
        if (previousResult != 0) return previousResult
        // Nodes still tied after the earlier keys are ordered by id, so only nodes with equal ids
        // compare as zero at this step.
        return compareValues(a.id, b.id)
    }
}
