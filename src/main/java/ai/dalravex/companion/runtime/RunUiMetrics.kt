/*
 * Holds one run's counters and flags as an immutable data class, and every property has a default,
 * so calling the constructor with no arguments yields a record with all counts zero,
 * fastPathAttempted false and routeMode "plain_agent".
 */
package ai.dalravex.companion.runtime

/**
 * The four nullable Boolean toggles default to null rather than false, so an unset value stays
 * distinct from an explicit false; since every property is a val, changing a count means building
 * a new instance, for example with copy().
 */
data class RunUiMetrics(
    val schemaVersion: Int = 1,
    val routeMode: String = "plain_agent",
    val planToolEnabled: Boolean? = null,
    val adbDirectToolsEnabled: Boolean? = null,
    val adbActionAccelerationEnabled: Boolean? = null,
    val androidIntentActionsEnabled: Boolean? = null,
    val uiToolCalls: Int = 0,
    val uiDispatches: Int = 0,
    val failedUiDispatches: Int = 0,
    val planCalls: Int = 0,
    val planCompleted: Int = 0,
    val planPaused: Int = 0,
    val planBlocked: Int = 0,
    val planStepsExecuted: Int = 0,
    val observationCalls: Int = 0,
    val ocrCalls: Int = 0,
    val screenshotCalls: Int = 0,
    val goalReviewCount: Int = 0,
    val recoveryCount: Int = 0,
    val fastPathAttempted: Boolean = false,
    val fastPathFallbackCount: Int = 0,
    val adbDispatches: Int = 0,
    val accessibilityDispatches: Int = 0,
    val androidApiDispatches: Int = 0,
    val ocrCoordinateDispatches: Int = 0,
    val uncertainDispatches: Int = 0,
    val dedicatedPostconditions: Int = 0,
    val legacyUiResultCount: Int = 0,
    val effectVerificationCount: Int = 0,
    val effectVerificationChanged: Int = 0,
    val effectVerificationUnconfirmed: Int = 0,
)
