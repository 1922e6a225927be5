/*
 * Suspending wrapper that asks the accessibility service for a screenshot and returns its String
 * result.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.accessibility.DalraVexAccessibilityService
import android.content.Context

private class ScreenshotTool(private val appContext: Context) {
    suspend operator fun invoke(): String = DalraVexAccessibilityService.takeScreenshot(appContext)
}
