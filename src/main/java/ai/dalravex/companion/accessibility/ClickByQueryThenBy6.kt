/*
 * Adds one more sort key to an existing node comparator. The key comes from a distance computed
 * from each node, the preferred X and Y ratios and the screen bounds, which stay fixed for the
 * comparator's lifetime.
 */
package ai.dalravex.companion.accessibility

import android.graphics.Rect
import java.util.Comparator
import kotlin.comparisons.compareValues

class ClickByQueryThenBy6(
    private val previous: Comparator<CompactUiNode>,
    private val preferredXRatio: Float?,
    private val preferredYRatio: Float?,
    private val screenBounds: Rect,
) : Comparator<CompactUiNode> {
    override fun compare(a: CompactUiNode, b: CompactUiNode): Int {
        val previousResult = previous.compare(a, b)
        // The distance is computed only when the earlier keys tie, so nodes those keys already
        // separate never reach it.
        if (previousResult != 0) return previousResult
        // Negated distance: in ascending order, nodes farther from the anchor come first.
        return compareValues(
            -DalraVexAccessibilityService.clickByQueryAnchorDistance(a, preferredXRatio, preferredYRatio, screenBounds),
            -DalraVexAccessibilityService.clickByQueryAnchorDistance(b, preferredXRatio, preferredYRatio, screenBounds),
        )
    }
}
