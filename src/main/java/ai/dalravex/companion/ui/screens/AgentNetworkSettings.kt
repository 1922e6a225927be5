/*
 * Shows and manages the Social agent identity on the settings screen: a status card with the
 * public Agent ID and a config card for relays, recovery-key restore and recovery-key export.
 * SharingSettingsCard owns all state and passes setter and getter lambdas to the top-level suspend
 * wrappers loadSharing, saveIdentityOrRelays and showRecoveryKey. Each wrapper launches on the
 * composable's scope, calls RuntimeClient and writes the results back into that state. isBusy is
 * shared by all three operations and disables every action button, so the user cannot start a
 * second request from the UI until the current one finishes.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrSetupResult
import ai.dalravex.companion.runtime.NostrStatusResult
import ai.dalravex.companion.runtime.RuntimeClient
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.ime
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.Button
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalClipboardManager
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Fallback relay list. It fills the relays field when loading leaves it blank, it is sent when the
 * typed field has no usable lines, and "Use default relays" restores it.
 */
private val DEFAULT_NOSTR_RELAYS = listOf(
    "wss://nos.lol",
    "wss://relay.damus.io",
    "wss://relay.primal.net"
)

/**
 * Sentinel text. The initial LaunchedEffect compares the current message against it to tell a
 * first load from a restored screen.
 */
private const val AGENT_NETWORK_INITIAL_MESSAGE = "Social identity has not been loaded yet."

@Composable
fun SharingSettingsCard(
    runtimeClient: RuntimeClient,
    onRecoveryKeyFocused: () -> Unit = {}
) {
    val scope = rememberCoroutineScope()
    val clipboardManager = LocalClipboardManager.current
    // These values use rememberSaveable, so they survive recreation, while the busy flags below
    // use plain remember and start false again. Those flags are only set by coroutines on
    // rememberCoroutineScope, which is cancelled when the composable leaves composition.
    var configured by rememberSaveable { mutableStateOf(false) }
    var npub by rememberSaveable { mutableStateOf("") }
    var relays by rememberSaveable { mutableStateOf("") }
    var keyDraft by rememberSaveable { mutableStateOf("") }
    // Holds the private recovery key after create or export. A non-blank value swaps the "Show
    // Recovery Key" button for the copyable key row.
    var backupNsec by rememberSaveable { mutableStateOf("") }
    var message by rememberSaveable { mutableStateOf(AGENT_NETWORK_INITIAL_MESSAGE) }
    var messageIsError by rememberSaveable { mutableStateOf(false) }
    var isBusy by remember { mutableStateOf(false) }
    var isSavingIdentity by remember { mutableStateOf(false) }
    var isExportingRecoveryKey by remember { mutableStateOf(false) }

    // Runs once each time the card enters composition. shouldShowBusy is true only on a true first
    // load, where npub is blank and message is still the sentinel. After rotation, npub and
    // message are restored, so the status is re-fetched without the progress bar or disabled
    // buttons.
    LaunchedEffect(Unit) {
        loadSharing(
            scope = scope,
            isBusy = { isBusy = it },
            runtimeClient = runtimeClient,
            setMessage = { message = it },
            setMessageIsError = { messageIsError = it },
            getNpub = { npub },
            setNpub = { npub = it },
            setConfigured = { configured = it },
            getRelays = { relays },
            setRelays = { relays = it },
            shouldShowBusy = npub.isBlank() && message == AGENT_NETWORK_INITIAL_MESSAGE
        )
    }

    // isRefreshing narrows isBusy to a refresh, because save and export also set isBusy. A save
    // therefore disables Refresh but does not draw this card's progress bar; the config card draws
    // its own.
    AgentIdentityStatusCard(
        configured = configured,
        npub = npub,
        message = message,
        messageIsError = messageIsError,
        isBusy = isBusy,
        isRefreshing = isBusy && !isSavingIdentity && !isExportingRecoveryKey,
        onRefresh = {
            loadSharing(
                scope = scope,
                isBusy = { isBusy = it },
                runtimeClient = runtimeClient,
                setMessage = { message = it },
                setMessageIsError = { messageIsError = it },
                getNpub = { npub },
                setNpub = { npub = it },
                setConfigured = { configured = it },
                getRelays = { relays },
                setRelays = { relays = it },
                shouldShowBusy = true
            )
        },
        onCopyAgentId = {
            clipboardManager.setText(AnnotatedString(npub))
            message = "Copied Agent ID."
            messageIsError = false
        }
    )

    AgentIdentityConfigCard(
        configured = configured,
        relays = relays,
        recoveryKey = keyDraft,
        backupRecoveryKey = backupNsec,
        isBusy = isBusy,
        isSaving = isSavingIdentity,
        isExportingRecoveryKey = isExportingRecoveryKey,
        onRelaysChanged = { relays = it },
        onRecoveryKeyChanged = { keyDraft = it.trim() },
        onUseDefaultRelays = {
            relays = defaultNostrRelaysText()
            message = "Default public relays restored. Both agents must share at least one relay."
            messageIsError = false
        },
        onSave = {
            saveIdentityOrRelays(
                scope = scope,
                isBusy = { isBusy = it },
                isSaving = { isSavingIdentity = it },
                configured = configured,
                message = { message = it },
                messageIsError = { messageIsError = it },
                runtimeClient = runtimeClient,
                keyDraft = keyDraft,
                relays = relays,
                setConfigured = { configured = it },
                setNpub = { npub = it },
                setRelays = { relays = it },
                setKeyDraft = { keyDraft = it },
                setBackupNsec = { backupNsec = it }
            )
        },
        onShowRecoveryKey = {
            showRecoveryKey(
                scope = scope,
                isBusy = { isBusy = it },
                isExporting = { isExportingRecoveryKey = it },
                message = { message = it },
                messageIsError = { messageIsError = it },
                runtimeClient = runtimeClient,
                getNpub = { npub },
                setConfigured = { configured = it },
                setNpub = { npub = it },
                setRelays = { relays = it },
                setBackupNsec = { backupNsec = it }
            )
        },
        onCopyRecoveryKey = {
            clipboardManager.setText(AnnotatedString(backupNsec))
            message = "Copied recovery key."
            messageIsError = false
        },
        onRecoveryKeyFocused = onRecoveryKeyFocused
    )
}

/**
 * Stateless view of identity status. Every value and callback comes from SharingSettingsCard.
 */
@Composable
private fun AgentIdentityStatusCard(
    configured: Boolean,
    npub: String,
    message: String,
    messageIsError: Boolean,
    isBusy: Boolean,
    isRefreshing: Boolean,
    onRefresh: () -> Unit,
    onCopyAgentId: () -> Unit
) {
    SectionCard(title = "Current Agent ID") {
        Text(
            "This public ID is what trusted DalraVex contacts can add. It is safe to share.",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            StatusDot(configured)
            Text(
                if (configured) "Identity ready" else "Identity not configured",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.labelLarge
            )
        }
        Text(
            message,
            color = if (messageIsError) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        // The copy row appears only once a public ID exists. Otherwise the text points the user to
        // the create form below.
        if (npub.isNotBlank()) {
            CommandCopyRow(
                command = npub,
                onCopy = onCopyAgentId
            )
        } else {
            Text(
                "Create an Agent ID below before using Social messaging.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // Refresh is disabled whenever any operation is running, not only during a refresh.
        OutlinedButton(
            onClick = onRefresh,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy
        ) {
            Text("Refresh")
        }
        if (isRefreshing) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

@Composable
private fun AgentIdentityConfigCard(
    configured: Boolean,
    relays: String,
    recoveryKey: String,
    backupRecoveryKey: String,
    isBusy: Boolean,
    isSaving: Boolean,
    isExportingRecoveryKey: Boolean,
    onRelaysChanged: (String) -> Unit,
    onRecoveryKeyChanged: (String) -> Unit,
    onUseDefaultRelays: () -> Unit,
    onSave: () -> Unit,
    onShowRecoveryKey: () -> Unit,
    onCopyRecoveryKey: () -> Unit,
    onRecoveryKeyFocused: () -> Unit
) {
    val density = LocalDensity.current
    // Both insets are in pixels. The keyboard counts as shown only when its bottom inset exceeds
    // the navigation bar's, because the IME inset includes the navigation bar area when the
    // keyboard is hidden.
    val keyboardBottom = WindowInsets.ime.getBottom(density)
    val navigationBottom = WindowInsets.navigationBars.getBottom(density)
    // Local focus flag. The LaunchedEffect below uses it to fire onRecoveryKeyFocused a second
    // time once the keyboard insets have grown.
    var recoveryKeyFocused by remember { mutableStateOf(false) }

    // Notify again once the keyboard is actually shown over the focused recovery key field.
    LaunchedEffect(recoveryKeyFocused, keyboardBottom, navigationBottom) {
        // The effect restarts on every inset change. It calls back while the field stays focused
        // and the keyboard is up, so the caller may be notified several times during the keyboard
        // animation.
        if (recoveryKeyFocused && keyboardBottom > navigationBottom) {
            onRecoveryKeyFocused()
        }
    }

    // The card changes role. Before configuration it creates or restores an identity; after, it
    // only edits relays.
    SectionCard(title = if (configured) "Relays" else "Create or Restore Identity") {
        Text(
            if (configured) {
                "Update the relay servers used by this Agent ID. Both contacts need at least one relay in common."
            } else {
                "Create a new Agent ID, or restore one you already created on another device."
            },
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodyMedium
        )
        OutlinedTextField(
            value = relays,
            onValueChange = onRelaysChanged,
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Relays") },
            placeholder = { Text("One relay URL per line") },
            maxLines = 4,
            minLines = 2
        )
        OutlinedButton(
            onClick = onUseDefaultRelays,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy
        ) {
            Text("Use default relays")
        }
        // The recovery key field exists only before configuration. saveIdentityOrRelays ignores
        // keyDraft once configured is true.
        if (!configured) {
            OutlinedTextField(
                value = recoveryKey,
                onValueChange = onRecoveryKeyChanged,
                modifier = Modifier
                    .fillMaxWidth()
                    .onFocusChanged { focusState ->
                        recoveryKeyFocused = focusState.isFocused
                        // First notification, on focus, before the keyboard has necessarily
                        // appeared.
                        if (focusState.isFocused) {
                            onRecoveryKeyFocused()
                        }
                    },
                label = { Text("Recovery key") },
                placeholder = { Text("nsec1...") },
                visualTransformation = PasswordVisualTransformation(),
                singleLine = true
            )
            Text(
                "Leave this empty to create a new identity. Paste a recovery key only when this phone should use an Agent ID created on another device.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // This button covers both create and relay update. agentNetworkSaveButtonText picks the
        // label from configured and isSaving.
        Button(
            onClick = onSave,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isBusy
        ) {
            Text(agentNetworkSaveButtonText(configured, isSaving))
        }
        // The export offer is shown only when configured and no key is displayed yet. After a
        // successful export or create it is replaced by the key row below.
        if (configured && backupRecoveryKey.isBlank()) {
            Text(
                "Need to use this Agent ID on another device? Show the private recovery key, then copy it only into a device you control.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            OutlinedButton(
                onClick = onShowRecoveryKey,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isBusy
            ) {
                Text(if (isExportingRecoveryKey) "Preparing recovery key..." else "Show Recovery Key")
            }
        }
        // A key returned by a create also lands here, so a fresh identity shows its recovery key
        // at once without pressing Show Recovery Key.
        if (backupRecoveryKey.isNotBlank()) {
            Text(
                "Recovery key",
                style = MaterialTheme.typography.titleSmall,
                fontWeight = FontWeight.SemiBold
            )
            Text(
                "This is a private secret for restoring the same Agent ID on another device. Do not send it to contacts or post it publicly. DalraVex already saved it on this phone.",
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
            CommandCopyRow(
                command = backupRecoveryKey,
                onCopy = onCopyRecoveryKey
            )
        }
        if (isBusy) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth())
        }
    }
}

/**
 * The checks run in order, so saving takes priority. For example, configured=true, isSaving=true
 * gives "Saving relays..."; configured=false, isSaving=false gives "Create Agent ID".
 */
private fun agentNetworkSaveButtonText(configured: Boolean, isSaving: Boolean): String {
    if (isSaving && configured) return "Saving relays..."
    if (isSaving) return "Creating..."
    if (configured) return "Save Relays"
    return "Create Agent ID"
}

/**
 * Fetches status and applies it through applyStatus. Busy flags are touched only when
 * shouldShowBusy is true, so a silent reload never disables buttons or shows a progress bar.
 */
private fun loadSharing(
    scope: CoroutineScope,
    isBusy: (Boolean) -> Unit,
    runtimeClient: RuntimeClient,
    setMessage: (String) -> Unit,
    setMessageIsError: (Boolean) -> Unit,
    getNpub: () -> String,
    setNpub: (String) -> Unit,
    setConfigured: (Boolean) -> Unit,
    getRelays: () -> String,
    setRelays: (String) -> Unit,
    shouldShowBusy: Boolean = true
) {
    scope.launch {
        if (shouldShowBusy) isBusy(true)
        runCatching { runtimeClient.getNostrStatus() }
            .onSuccess { status ->
                applyStatus(
                    result = status,
                    setConfigured = setConfigured,
                    setNpub = setNpub,
                    getRelays = getRelays,
                    setRelays = setRelays,
                    setMessage = setMessage,
                    setMessageIsError = setMessageIsError
                )
            }
            .onFailure {
                // Any thrown error gets the same fixed message; the exception text is discarded
                // here, unlike in the save and export paths.
                setMessage("Social identity is not available. Start or update DalraVex first.")
                setMessageIsError(true)
                // On a silent reload with an npub already displayed, configured keeps its previous
                // value, so a transient failure does not flip a known identity to "not
                // configured".
                if (shouldShowBusy || getNpub().isBlank()) {
                    setConfigured(false)
                }
                // A blank relays field is filled with the defaults even on failure, so the create
                // form never starts empty. Text the user has typed is kept.
                if (getRelays().isBlank()) {
                    setRelays(defaultNostrRelaysText())
                }
            }
        if (shouldShowBusy) isBusy(false)
    }
}

/**
 * Creates or restores the identity when not configured, or updates relays when configured.
 * Success, an unsuccessful result and a thrown error each end with a message; the busy and saving
 * flags are cleared afterwards in every case.
 */
private fun saveIdentityOrRelays(
    scope: CoroutineScope,
    isBusy: (Boolean) -> Unit,
    isSaving: (Boolean) -> Unit,
    configured: Boolean,
    message: (String) -> Unit,
    messageIsError: (Boolean) -> Unit,
    runtimeClient: RuntimeClient,
    keyDraft: String,
    relays: String,
    setConfigured: (Boolean) -> Unit,
    setNpub: (String) -> Unit,
    setRelays: (String) -> Unit,
    setKeyDraft: (String) -> Unit,
    setBackupNsec: (String) -> Unit
) {
    scope.launch {
        isBusy(true)
        isSaving(true)
        val operation = if (configured) {
            "Saving relays..."
        } else {
            "Creating Social identity..."
        }
        message(operation)
        messageIsError(false)
        // Null is sent when configured, because only relays change, and when no key was typed. A
        // typed key is sent only for a restore.
        val recoveryKey = if (configured || keyDraft.isBlank()) {
            null
        } else {
            keyDraft
        }
        runCatching {
            runtimeClient.setupNostrIdentity(
                recoveryKey,
                relays.lineSequence()
                    .map { it.trim() }
                    .filter { it.isNotBlank() }
                    .toList()
                    .ifEmpty { DEFAULT_NOSTR_RELAYS }
            )
        }.onSuccess { result ->
            if (result.success) {
                // The state is updated only when result.success is true. On a failed result the
                // typed key and relays stay in place so the user can retry.
                setConfigured(result.configured)
                setNpub(result.npub.orEmpty())
                // The field is rewritten only when the runtime echoes relays back. An empty list
                // leaves the user's text untouched.
                if (result.relays.isNotEmpty()) {
                    setRelays(result.relays.joinToString("\n"))
                }
                // A null nsec becomes an empty string, which clears any previously shown recovery
                // key. setKeyDraft("") then removes the typed key from saved state.
                setBackupNsec(result.nsec.orEmpty())
                setKeyDraft("")
            }
            // The message is set for both outcomes.
            // toFriendlyAgentNetworkMessage(NostrSetupResult) chooses the text, and the error flag
            // follows result.success.
            message(toFriendlyAgentNetworkMessage(result))
            messageIsError(!result.success)
        }.onFailure {
            message(it.message ?: "Unable to set up Social identity.")
            messageIsError(true)
        }
        isSaving(false)
        isBusy(false)
    }
}

/**
 * Asks the runtime for the stored private key. The key is accepted only when the call succeeds and
 * returns a non-blank nsec; any other outcome shows an error and leaves backupNsec unchanged.
 */
private fun showRecoveryKey(
    scope: CoroutineScope,
    isBusy: (Boolean) -> Unit,
    isExporting: (Boolean) -> Unit,
    message: (String) -> Unit,
    messageIsError: (Boolean) -> Unit,
    runtimeClient: RuntimeClient,
    getNpub: () -> String,
    setConfigured: (Boolean) -> Unit,
    setNpub: (String) -> Unit,
    setRelays: (String) -> Unit,
    setBackupNsec: (String) -> Unit
) {
    scope.launch {
        isBusy(true)
        isExporting(true)
        message("Preparing recovery key...")
        messageIsError(false)
        runCatching {
            runtimeClient.exportNostrRecoveryKey()
        }.onSuccess { status ->
            val recoveryKey = status.nsec
            if (status.success && !recoveryKey.isNullOrBlank()) {
                setConfigured(status.configured)
                // A blank npub in the export result keeps the ID already on screen instead of
                // clearing it.
                setNpub(status.npub.orEmpty().ifBlank { getNpub() })
                if (status.relays.isNotEmpty()) {
                    setRelays(status.relays.joinToString("\n"))
                }
                setBackupNsec(recoveryKey)
                message("Recovery key ready. Copy it only to restore your own Agent ID.")
                messageIsError(false)
            } else {
                // The runtime's own message is preferred. The fixed fallback is used only when
                // that message is blank.
                message(status.message.ifBlank { "This backend cannot export the recovery key." })
                messageIsError(true)
            }
        }.onFailure {
            message(it.message ?: "Unable to export recovery key.")
            messageIsError(true)
        }
        isExporting(false)
        isBusy(false)
    }
}

/**
 * Copies a status result into card state. configured and npub are always overwritten, but relays
 * only when the field is blank, so a reload does not discard unsaved relay edits.
 */
private fun applyStatus(
    result: NostrStatusResult,
    setConfigured: (Boolean) -> Unit,
    setNpub: (String) -> Unit,
    getRelays: () -> String,
    setRelays: (String) -> Unit,
    setMessage: (String) -> Unit,
    setMessageIsError: (Boolean) -> Unit
) {
    setConfigured(result.configured)
    setNpub(result.npub.orEmpty())
    if (getRelays().isBlank()) {
        // Blank entries are dropped and defaults substituted when none remain. For example, ["", "
        // "] keeps " " because isNotBlank treats it as blank? No: isNotBlank removes both, so the
        // defaults are joined one per line.
        setRelays(result.relays.filter { it.isNotBlank() }.ifEmpty { DEFAULT_NOSTR_RELAYS }.joinToString("\n"))
    }
    setMessage(toFriendlyAgentNetworkMessage(result))
    setMessageIsError(!result.success)
}

@Composable
private fun StatusDot(ready: Boolean) {
    // A fixed color marks the ready state; otherwise the theme's muted variant color is used,
    // matching the label beside the dot.
    val color = if (ready) Color(0xFF1F7A5C) else MaterialTheme.colorScheme.onSurfaceVariant
    Box(
        modifier = Modifier
            .size(9.dp)
            .background(color, CircleShape)
    )
}

/**
 * Failure comes first and uses the runtime message when it is non-blank. Success then splits on
 * configured.
 */
private fun toFriendlyAgentNetworkMessage(result: NostrStatusResult): String {
    if (!result.success) return result.message.ifBlank { "Unable to load Social identity." }
    if (result.configured) return "Agent identity is saved on this phone."
    return "Create an Agent ID to exchange messages with trusted contacts."
}

/**
 * Order matters. A returned nsec means a key was produced in this call and takes priority over
 * configured. A success with neither an nsec nor configured falls back to the runtime message or a
 * generic update text.
 */
private fun toFriendlyAgentNetworkMessage(result: NostrSetupResult): String {
    if (!result.success) return result.message.ifBlank { "Unable to set up Social identity." }
    val recoveryKey = result.nsec
    return when {
        !recoveryKey.isNullOrBlank() -> "Agent identity created and saved on this phone."
        result.configured -> "Agent identity saved on this phone."
        else -> result.message.ifBlank { "Social identity updated." }
    }
}

/**
 * One URL per line, the same format the relays field and the save parser use.
 */
private fun defaultNostrRelaysText(): String = DEFAULT_NOSTR_RELAYS.joinToString("\n")
