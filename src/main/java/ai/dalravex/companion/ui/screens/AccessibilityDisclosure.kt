package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.accessibility.AccessibilityConsentHandler
import ai.dalravex.companion.accessibility.AccessibilityConsentStore
import ai.dalravex.companion.accessibility.AccessibilityDisclosureDecision
import android.content.Intent
import android.provider.Settings
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext

/**
 * The prominent disclosure shown before Android's Accessibility settings open: what the service
 * reads and does on the screen. Only Agree records the consent and then opens the settings;
 * Decline and a dismissed dialog open nothing and record nothing.
 */
@Composable
internal fun AccessibilityDisclosureDialog(shown: MutableState<Boolean>) {
    if (!shown.value) return
    val context = LocalContext.current
    val handler = remember(context) {
        AccessibilityConsentHandler(
            recordConsent = { AccessibilityConsentStore(context).recordAccepted() },
            openSettings = { context.openSystemSettings(Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)) },
        )
    }
    val decide = { decision: AccessibilityDisclosureDecision ->
        shown.value = false
        handler.handle(decision)
    }
    AlertDialog(
        onDismissRequest = { decide(AccessibilityDisclosureDecision.Dismiss) },
        title = { Text("Accessibility disclosure") },
        text = {
            Text(
                "DalraVex uses Android's Accessibility service to read the text, controls and screenshots of the " +
                    "app on screen, and to tap, type, scroll, swipe and press Back or Home in it, for the tasks you " +
                    "give the agent, and records the screens and taps of a demo when you record one. What it reads " +
                    "is sent to the model provider you chose in Settings as part of the task. You can turn it off " +
                    "in Android's Accessibility settings at any time.",
            )
        },
        confirmButton = { TextButton(onClick = { decide(AccessibilityDisclosureDecision.Agree) }) { Text("Agree") } },
        dismissButton = { TextButton(onClick = { decide(AccessibilityDisclosureDecision.Decline) }) { Text("Decline") } },
    )
}

/** The Options card that opens the same disclosure, the way to Android's Accessibility settings. */
@Composable
internal fun AccessibilitySettings() {
    val showDisclosure = remember { mutableStateOf(false) }
    SectionCard(title = "Accessibility") {
        Text(
            "Lets the agent read the screen and act on it. Review what it reads and does before turning it on.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Button(onClick = { showDisclosure.value = true }) { Text("Open Accessibility Settings") }
    }
    AccessibilityDisclosureDialog(showDisclosure)
}
