package ai.dalravex.companion.runtime.local

/**
 * A parsed android_run_mobile_plan input, as LocalMobilePlanRunner runs it.
 */
internal data class MobilePlan(
    val steps: List<MobilePlanStep>,
    val stopOnFailure: Boolean,
    val delayAfterStepMs: Long,
)
