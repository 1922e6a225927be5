/*
 * Wraps rejectImport in a function object that a list row can call with the clicked import record.
 * Each call forwards the captured import state and that record once.
 */
package ai.dalravex.companion.ui.screens

/**
 * Unlike the accept callback, it holds only import state and the runtime client, which reaches the
 * callee as skillsClient.
 */
internal class RejectImportCallback(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isImportBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val runtimeClient: ai.dalravex.companion.runtime.RuntimeClient,
    private val importMessage: androidx.compose.runtime.MutableState<String>,
    private val importMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val imports: androidx.compose.runtime.MutableState<List<ai.dalravex.companion.runtime.SkillImportRecord>>,
) : (ai.dalravex.companion.runtime.SkillImportRecord) -> Unit {
    /**
     * Forwards each field unchanged, with the clicked item passed as import.
     */
    override fun invoke(item: ai.dalravex.companion.runtime.SkillImportRecord) = rejectImport(
        scope = scope,
        isImportBusy = isImportBusy,
        skillsClient = runtimeClient,
        importMessage = importMessage,
        importMessageIsError = importMessageIsError,
        imports = imports,
        import = item,
    )
}
