package ai.dalravex.companion.runtime.local

data class DemoTraceSnapshot(
    val id: String = "",
    val goal: String = "",
    val active: Boolean = false,
    val startedAt: Long? = null,
    val stoppedAt: Long? = null,
    val events: List<DemoTraceEvent> = emptyList(),
    val uiSnapshots: List<DemoUiSnapshot> = emptyList(),
    val finalExternalState: DemoUiSnapshot? = null,
) {
    /**
     * Most frequent package after preferRuntimeTargetPackages filtering. A tie goes to the first
     * one encountered. No events or a blank winner gives null.
     */
    fun primaryPackage(): String? =
        (preferRuntimeTargetPackages(events.map { event -> event.packageName })
            .groupingBy { it }
            .eachCount()
            .maxByOrNull { entry -> entry.value }
            ?.key)
            ?.takeIf { it.isNotBlank() }

    fun workflowStages(): List<DemoWorkflowStage> {
        val accessibilityStages = events.map { event ->
            DemoWorkflowStage(packageName = event.packageName, observedAt = event.eventTime)
        }
        val uiStages = uiSnapshots
            .filter { snapshot -> snapshot.stageEligible }
            .map { snapshot ->
                DemoWorkflowStage(
                    packageName = snapshot.packageName,
                    observedAt = snapshot.eventTime,
                )
            }
        // The sort is stable, so at equal times accessibility events come before UI snapshots.
        // Consecutive repeats collapse, so A,A,B,A becomes A,B,A.
        return (accessibilityStages + uiStages)
            .filterNot { stage -> isIgnoredDemoPackage(stage.packageName) }
            .sortedBy { it.observedAt }
            .fold(mutableListOf<DemoWorkflowStage>()) { stages, stage ->
                if (stages.lastOrNull()?.packageName != stage.packageName) {
                    stages.add(stage)
                }
                stages
            }
    }

    /**
     * Collapsed stages A,B,A become A,B, in order of first appearance.
     */
    fun workflowPackages(): List<String> =
        workflowStages()
            .map { stage -> stage.packageName }
            .distinct()

    /**
     * Keeps return visits, so A,B,A stays A,B,A.
     */
    fun workflowPackageSequence(): List<String> =
        workflowStages().map { stage -> stage.packageName }
}

/**
 * Drops packages that are never a demo's target (see isIgnoredDemoPackage). When nothing else is
 * left the list is kept as it is, so such a demo still has a primary package.
 */
internal fun preferRuntimeTargetPackages(packages: List<String>): List<String> =
    packages.filterNot(::isIgnoredDemoPackage).ifEmpty { packages }

/**
 * DalraVex itself, System UI, keyboards and launchers surround every recording, but a replay
 * never targets them: it starts inside DalraVex and opens the demonstrated app directly.
 */
internal fun isIgnoredDemoPackage(packageName: String): Boolean {
    val normalized = packageName.trim().lowercase()
    return normalized.isBlank() ||
        normalized in IGNORED_DEMO_PACKAGES ||
        normalized.contains(".inputmethod") ||
        normalized.contains("launcher")
}

private val IGNORED_DEMO_PACKAGES = setOf(
    "ai.dalravex.companion",
    "android",
    "com.android.systemui",
)
