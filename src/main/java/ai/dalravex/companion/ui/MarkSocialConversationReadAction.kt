/*
 * Adapts markSocialConversationRead to a (List<String>, Long) function value, binding the
 * cutoff-entries state so callers pass only entries and cutoff.
 */
package ai.dalravex.companion.ui

import androidx.compose.runtime.MutableState

internal class MarkSocialConversationReadAction(
    private val socialReadCutoffEntries: MutableState<List<String>>,
) : (List<String>, Long) -> Unit {
    override fun invoke(entries: List<String>, cutoff: Long) {
        markSocialConversationRead(socialReadCutoffEntries, entries, cutoff)
    }
}
