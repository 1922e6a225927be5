/*
 * Holds fixed Compose content for a settings screen: field labels, a placeholder,
 * attention-colored supporting messages, dialog text and button contents. Each lambda is stored as
 * a property of one object, so it is created once and every caller gets the same instance. None
 * reads state or takes parameters, so each draws identical output every time. Lambdas with no
 * receiver fit slots such as a text field's label or a dialog's title. The RowScope ones are meant
 * for button content, where an icon and its text sit side by side in a row.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Key
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Stateless composable lambdas shared by the settings screen. */
@Suppress("ktlint:standard:property-naming")
internal object `ComposableSingletons$SettingsScreenKt` {
    /**
     * The RowScope receiver lets this text-only content go into a button's row slot; it shows no
     * icon.
     */
    val `lambda$2018549419`: @Composable RowScope.() -> Unit = { Text("Back to Settings") }

    val `lambda$_1424113707`: @Composable () -> Unit = { Text("Host") }

    val `lambda$_5754036`: @Composable () -> Unit = { Text("Port") }

    val `lambda$_447236915`: @Composable () -> Unit = { Text("Termux username") }

    /**
     * The icon's null contentDescription leaves it out of accessibility, since the Text beside it
     * already names the action. The 8.dp start padding spaces the text from the icon. The other
     * icon buttons below repeat this layout.
     */
    val `lambda$_401121749`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = null)
        Text("Test SSH", Modifier.padding(start = 8.dp))
    }

    val `lambda$_1957204495`: @Composable () -> Unit = { Text("DalraVex repo URL") }

    val `lambda$1342591784`: @Composable () -> Unit = { Text("Branch") }

    val `lambda$586825961`: @Composable () -> Unit = { Text("Install directory") }

    /**
     * Supporting text in SetupFieldAttentionColor marks a required field. It reads the same on
     * every recomposition, so the choice of whether to show it lies with the caller.
     */
    val `lambda$1337527092`: @Composable () -> Unit = {
        Text(
            "Required for the selected model provider.",
            color = SetupFieldAttentionColor,
        )
    }

    /**
     * Same attention styling as the message above, for a model choice rather than a required
     * value.
     */
    val `lambda$1053146539`: @Composable () -> Unit = {
        Text(
            "Choose the model this runtime should use.",
            color = SetupFieldAttentionColor,
        )
    }

    val `lambda$_168939862`: @Composable () -> Unit = { Text("Companion server port") }

    val `lambda$_924705685`: @Composable () -> Unit = { Text("Runtime port") }

    val `lambda$1806216987`: @Composable RowScope.() -> Unit = { Text("Done Editing") }

    val `lambda$615098378`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.PlayArrow, contentDescription = null)
        Text("Start Setup", Modifier.padding(start = 8.dp))
    }

    val `lambda$_205706996`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.ContentCopy, contentDescription = null)
        Text("Copy Manual Script", Modifier.padding(start = 8.dp))
    }

    val `lambda$128801229`: @Composable () -> Unit = { Text("Setup proxy (optional)") }

    /**
     * Placeholder showing the expected proxy form: scheme, host and port.
     */
    val `lambda$1937214892`: @Composable () -> Unit = { Text("Optional, e.g. http://127.0.0.1:7890") }

    val `lambda$_912345880`: @Composable () -> Unit = { Text("Bot token") }

    val `lambda$_1907516897`: @Composable () -> Unit = { Text("Allowed Telegram user ID") }

    val `lambda$_2114096741`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = null)
        Text("Apply Telegram Settings", Modifier.padding(start = 8.dp))
    }

    val `lambda$_1753297408`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.OpenInBrowser, contentDescription = null)
        Text("View Setup Log", Modifier.padding(start = 8.dp))
    }

    val `lambda$1610792728`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Delete, contentDescription = null)
        Text("Remove access", Modifier.padding(start = 8.dp))
    }

    val `lambda$1756703858`: @Composable () -> Unit = { Text("Invitation code") }

    val `lambda$_79622820`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Key, contentDescription = null)
        Text("Activate", Modifier.padding(start = 8.dp))
    }

    /**
     * A second pair of attention messages, matching the two above in styling but with shorter
     * wording.
     */
    val `lambda$_331457947`: @Composable () -> Unit = {
        Text("Required for runtime model calls.", color = SetupFieldAttentionColor)
    }

    val `lambda$1010605518`: @Composable () -> Unit = {
        Text(
            "Choose the model the runtime should use.",
            color = SetupFieldAttentionColor,
        )
    }

    /**
     * Title for the remove-access confirmation; the three lambdas that follow give its body and
     * its two buttons.
     */
    val `lambda$_727555646`: @Composable () -> Unit = { Text("Remove Beta access?") }

    /**
     * Warns that removal is final for this code, so reactivating the device needs a new one.
     */
    val `lambda$_1033190175`: @Composable () -> Unit = {
        Text("This invitation code cannot be reused. A new code will be required to activate this device again.")
    }

    /**
     * Text-only row content for the confirming button.
     */
    val `lambda$1134299241`: @Composable RowScope.() -> Unit = { Text("Remove") }

    /**
     * Text-only row content for the dismissing button.
     */
    val `lambda$523030183`: @Composable RowScope.() -> Unit = { Text("Cancel") }
}
