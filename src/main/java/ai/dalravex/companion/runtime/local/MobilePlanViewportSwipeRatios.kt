/*
 * Holds four float ratios for a swipe's start and end X and Y positions.
 */
package ai.dalravex.companion.runtime.local

data class MobilePlanViewportSwipeRatios(
    val startXRatio: Float,
    val startYRatio: Float,
    val endXRatio: Float,
    val endYRatio: Float,
)
