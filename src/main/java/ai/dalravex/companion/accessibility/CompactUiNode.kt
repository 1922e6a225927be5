package ai.dalravex.companion.accessibility

import android.graphics.Rect
import android.view.accessibility.AccessibilityNodeInfo

data class CompactUiNode(
    val id: Int,
    val window: Int,
    val node: AccessibilityNodeInfo,
    val depth: Int,
    val role: String,
    val label: String,
    val resourceId: String,
    val bounds: Rect,
    val flags: List<String>,
    val actions: List<String>,
    val input: Boolean,
    val actionable: Boolean,
) {
    /**
     * Integer midpoint of the bounds, e.g. left 0 and right 101 give x 50.
     */
    fun pointText(): String = "[${bounds.centerX()},${bounds.centerY()}]"
}
