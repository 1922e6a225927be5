package ai.dalravex.companion.runtime.local

/**
 * Private, so only code in this file can use it.
 */
private data class MobilePlan(
    val steps: List<MobilePlanStep>,
    val stopOnFailure: Boolean,
    val delayAfterStepMs: Long,
)
