/*
 * Holds fixed Compose slot lambdas that the settings screen components pass into buttons and
 * fields as labels, placeholders and icons. Each value is built once when the object initializes
 * and captures no state, so every recomposition reuses the same instance rather than allocating a
 * new lambda. Values with a RowScope receiver fill Row-based slots such as a Material 3 button's
 * content, while receiverless ones fit slots typed as plain composable functions.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ContentCopy
import androidx.compose.material.icons.filled.OpenInBrowser
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Shared, stateless slot contents (button labels, field labels and icons) used by the settings screen components.
 */
internal object `ComposableSingletons$SettingsScreenComponentsKt` {
    /**
     * The RowScope receiver lets this text sit directly inside a button's content row.
     */
    internal val `lambda$252572771`: @Composable RowScope.() -> Unit = {
        Text("Open")
    }

    /**
     * With no receiver, this fits slots typed as () -> Unit, such as a text field's label.
     */
    internal val `lambda$-2106538117`: @Composable () -> Unit = {
        Text("Save a new memory")
    }

    internal val `lambda$-1475388827`: @Composable RowScope.() -> Unit = {
        Text("Save Memory")
    }

    internal val `lambda$1904745252`: @Composable () -> Unit = {
        Text("Search saved memory")
    }

    internal val `lambda$-395334380`: @Composable RowScope.() -> Unit = {
        Text("Refresh")
    }

    internal val `lambda$7001807`: @Composable RowScope.() -> Unit = {
        Text("Delete")
    }

    internal val `lambda$514407889`: @Composable RowScope.() -> Unit = {
        Text("Go to Home")
    }

    /**
     * The icon's contentDescription is null because the Text beside it already gives the button
     * its accessible name. The 8 dp start padding separates the text from the icon within the row.
     */
    internal val `lambda$-1256850827`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.OpenInBrowser, contentDescription = null)
        Text("Get Termux from F-Droid", modifier = Modifier.padding(start = 8.dp))
    }

    internal val `lambda$1197616138`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.OpenInBrowser, contentDescription = null)
        Text("Get Termux from F-Droid", modifier = Modifier.padding(start = 8.dp))
    }

    internal val `lambda$1386525125`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.OpenInBrowser, contentDescription = null)
        Text("Get Termux from GitHub", modifier = Modifier.padding(start = 8.dp))
    }

    internal val `lambda$1564756514`: @Composable () -> Unit = {
        Text("Connection host")
    }

    internal val `lambda$1010265355`: @Composable () -> Unit = {
        Text("Connection port")
    }

    /**
     * This is fixed text, so a field using it always shows the same number regardless of any
     * stored value.
     */
    internal val `lambda$602241740`: @Composable () -> Unit = {
        Text("5555")
    }

    internal val `lambda$-1723251610`: @Composable RowScope.() -> Unit = {
        Text("Save Endpoint")
    }

    internal val `lambda$1199873861`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.Settings, contentDescription = null)
        Text("Open Developer Options", modifier = Modifier.padding(start = 8.dp))
    }

    internal val `lambda$-339355794`: @Composable RowScope.() -> Unit = {
        Icon(Icons.Filled.OpenInBrowser, contentDescription = null)
        Text("Open ADB Setup Guide", modifier = Modifier.padding(start = 8.dp))
    }

    /**
     * This icon has no text beside it, so it carries its own contentDescription for screen
     * readers.
     */
    internal val `lambda$4395765`: @Composable () -> Unit = {
        Icon(Icons.Filled.ContentCopy, contentDescription = "Copy command")
    }
}
