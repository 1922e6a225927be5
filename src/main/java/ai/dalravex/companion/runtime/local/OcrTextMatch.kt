/*
 * Pairs a matched text and its kind label with an Android Rect giving its bounds.
 */
package ai.dalravex.companion.runtime.local

import android.graphics.Rect

internal data class OcrTextMatch(
    val kind: String,
    val text: String,
    val bounds: Rect,
)
