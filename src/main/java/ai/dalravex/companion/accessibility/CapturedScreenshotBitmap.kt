package ai.dalravex.companion.accessibility

import android.graphics.Bitmap

/**
 * Defaults describe a result with no bitmap, zero size and no timestamp.
 */
internal data class CapturedScreenshotBitmap(
    val bitmap: Bitmap? = null,
    val width: Int = 0,
    val height: Int = 0,
    val capturedAt: Long? = null,
    val failure: String = "",
)
