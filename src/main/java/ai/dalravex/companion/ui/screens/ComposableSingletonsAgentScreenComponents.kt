/*
 * Holds fixed composable lambdas that draw either a Material icon or a text label. Each value is
 * created once, when the object is first used, and then reused. None of them reads parameters or
 * outside state, so each one always draws the same thing. The values with a RowScope receiver fit
 * slots that lay their content out in a row, such as Material3 button content. The plain ones fit
 * single-content slots.
 */
@file:Suppress("unused", "PrivatePropertyName")

package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

/**
 * Shared, state-free composable lambdas used by the agent screen components.
 */
internal object ComposableSingletonsAgentScreenComponents {
    /**
     * The contentDescription is what accessibility services announce. No tint is given, so the
     * icon takes the default content color of wherever it is placed.
     */
    internal val lambda304266359: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Refresh,
            contentDescription = "Refresh relay inbox"
        )
    }
    /**
     * The RowScope receiver is never used in the body; it only lets this lambda be passed where
     * row content is expected.
     */
    internal val lambda93830000: @Composable RowScope.() -> Unit = {
        Text("Identity Settings")
    }
    internal val lambda1511622525: @Composable RowScope.() -> Unit = {
        Text("Open")
    }
    /**
     * The tint is read from MaterialTheme at composition time, so the color follows the error
     * color of whichever theme encloses the call site.
     */
    internal val lambda1892066745: @Composable () -> Unit = {
        Icon(
            Icons.Filled.Delete,
            contentDescription = "Delete trusted contact",
            tint = MaterialTheme.colorScheme.error
        )
    }
    internal val lambda1162741852: @Composable () -> Unit = {
        Text("Their Agent ID")
    }
    internal val lambda38399491: @Composable () -> Unit = {
        Text(text = "Paste the Agent ID they shared with you")
    }
    internal val lambda1619438619: @Composable () -> Unit = {
        Text("Name on this phone")
    }
    internal val lambda570066618: @Composable () -> Unit = {
        Text("e.g. Alice's phone")
    }
    internal val lambda1196721868: @Composable RowScope.() -> Unit = {
        Text("Back to Social")
    }
    internal val lambda973295902: @Composable RowScope.() -> Unit = {
        Text("Clear local chat")
    }
    internal val lambda2145204653: @Composable RowScope.() -> Unit = {
        Text("Cancel")
    }
    internal val lambda988040910: @Composable () -> Unit = {
        Text("Clear local chat?")
    }
    /**
     * The text is passed by name as one long literal, so any line wrapping comes from the layout,
     * not the string.
     */
    internal val lambda1442709555: @Composable () -> Unit = {
        Text(text = "Messages already sent through relays are not recalled, but older messages will be hidden from this phone by default. New messages will still appear.")
    }
    internal val lambda383949500: @Composable RowScope.() -> Unit = {
        Text("Review Skill")
    }
    internal val lambda874789828: @Composable RowScope.() -> Unit = {
        Text("Import as Draft")
    }
    internal val lambda1080262790: @Composable RowScope.() -> Unit = {
        Text("Reject")
    }
}
