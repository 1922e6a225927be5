/*
 * Captures five demo state holders and, when invoked with no arguments, passes them in one call to
 * cancelDemoRecording.
 */
package ai.dalravex.companion.ui.screens

internal class CancelDemoRecordingAction(
    private val isDemoDrafting: androidx.compose.runtime.MutableState<Boolean>,
    private val demoTrace: androidx.compose.runtime.MutableState<ai.dalravex.companion.runtime.local.DemoTraceSnapshot>,
    private val demoTargetSkillId: androidx.compose.runtime.MutableState<String?>,
    private val demoMessage: androidx.compose.runtime.MutableState<String>,
    private val demoMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
) : () -> Unit {
    /**
     * Each holder binds by name to a callee parameter whose name differs from its field name, and
     * this argument list is the only place they are matched.
     */
    override fun invoke() = cancelDemoRecording(
        demoBusy = isDemoDrafting,
        demoSnapshot = demoTrace,
        demoError = demoTargetSkillId,
        demoStatus = demoMessage,
        demoRecording = demoMessageIsError,
    )
}
