package ai.dalravex.companion.accessibility

import java.util.Comparator
import kotlin.comparisons.compareValues

/**
 * Orders nodes by window in ascending order and adds no tie-breaker, so nodes with equal windows
 * compare as zero.
 */
class SortCompactNodesCompareBy1 : Comparator<CompactUiNode> {
    override fun compare(a: CompactUiNode, b: CompactUiNode): Int {
        return compareValues(a.window, b.window)
    }
}
