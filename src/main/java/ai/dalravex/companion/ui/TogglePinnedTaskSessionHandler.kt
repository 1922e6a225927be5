/*
 * Binds togglePinnedTaskSession to one backend key and the shared pinned-key list, leaving the
 * session key to each call.
 */
package ai.dalravex.companion.ui

import androidx.compose.runtime.MutableState

internal class TogglePinnedTaskSessionHandler(
    private val activeBackendKey: String,
    private val pinnedTaskSessionKeys: MutableState<List<String>>
) : (String) -> Unit {
    override fun invoke(sessionKey: String) {
        togglePinnedTaskSession(activeBackendKey, pinnedTaskSessionKeys, sessionKey)
    }
}
