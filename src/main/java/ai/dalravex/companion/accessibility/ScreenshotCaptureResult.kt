/*
 * Summary of a screenshot attempt; capturedAt stays null unless a capture time is given.
 */
package ai.dalravex.companion.accessibility

internal data class ScreenshotCaptureResult(
    val summary: String,
    val capturedAt: Long? = null
)
