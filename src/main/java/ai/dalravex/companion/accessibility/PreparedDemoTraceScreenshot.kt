/*
 * Bundles a screenshot request with the window identity, foreground package and accessibility
 * snapshot text captured for it.
 */
package ai.dalravex.companion.accessibility

internal data class PreparedDemoTraceScreenshot(
    val request: DemoTraceScreenshotRequest,
    val identity: WindowState,
    val foregroundPackage: String,
    val accessibilityCapturedAt: Long,
    val accessibilitySnapshot: String
)
