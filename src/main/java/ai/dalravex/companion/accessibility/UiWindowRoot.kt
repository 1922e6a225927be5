/*
 * Holds one window's accessibility root together with its position, type, layer and focus flags.
 */
package ai.dalravex.companion.accessibility

import android.view.accessibility.AccessibilityNodeInfo

internal data class UiWindowRoot(
    val index: Int,
    val root: AccessibilityNodeInfo,
    val typeLabel: String,
    val layer: Int,
    val active: Boolean,
    val focused: Boolean,
)
