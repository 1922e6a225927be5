/*
 * Wraps the accept-import call in an object of function type, so the screen can hand it to a list
 * row that reports which import record was clicked. Each invocation calls acceptImport once with
 * the captured state holders plus that record. Nothing is read or written here, so all behavior
 * lives in the callee.
 */
package ai.dalravex.companion.ui.screens

/**
 * The fields are MutableState references rather than values, so writes the callee makes later land
 * in the screen's live state. The runtime client, summary store and backend key are fixed per
 * instance.
 */
internal class AcceptImportCallback(
    private val scope: kotlinx.coroutines.CoroutineScope,
    private val isImportBusy: androidx.compose.runtime.MutableState<Boolean>,
    private val runtimeClient: ai.dalravex.companion.runtime.RuntimeClient,
    private val importMessage: androidx.compose.runtime.MutableState<String>,
    private val importMessageIsError: androidx.compose.runtime.MutableState<Boolean>,
    private val imports: androidx.compose.runtime.MutableState<List<ai.dalravex.companion.runtime.SkillImportRecord>>,
    private val skills: androidx.compose.runtime.MutableState<List<ai.dalravex.companion.runtime.SkillSummary>>,
    private val isLoading: androidx.compose.runtime.MutableState<Boolean>,
    private val message: androidx.compose.runtime.MutableState<String>,
    private val skillSummaryStore: SkillSummaryStore,
    private val backendKey: String,
    private val onSkillCountChanged: (Int) -> Unit,
) : (ai.dalravex.companion.runtime.SkillImportRecord) -> Unit {
    /**
     * Forwards every field unchanged and passes the clicked item as import; the backend key is
     * fixed when this object is built.
     */
    override fun invoke(item: ai.dalravex.companion.runtime.SkillImportRecord) {
        acceptImport(
            scope = scope,
            isImportBusy = isImportBusy,
            skillsClient = runtimeClient,
            importMessage = importMessage,
            importMessageIsError = importMessageIsError,
            imports = imports,
            skills = skills,
            isLoading = isLoading,
            message = message,
            summaryStore = skillSummaryStore,
            backendMessageKey = backendKey,
            onSkillCountChanged = onSkillCountChanged,
            import = item,
        )
    }
}
