/*
 * Holds the skills screens' fixed icons, button labels, notices and a loading row as top-level
 * composable lambdas, so each is built once and the same instance is passed to every slot that
 * uses it. The receiver type on each val sets which slot it fits: plain lambdas for text field and
 * surface slots, RowScope for button content, ColumnScope for card content. None of them reads
 * state, so none of them changes between recompositions.
 */
package ai.dalravex.companion.ui.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Has no content description, so accessibility services skip it as decorative.
 */
internal val searchIcon: @Composable () -> Unit = {
    Icon(Icons.Filled.Search, contentDescription = null)
}

/**
 * Unlike the search icon, this icon is labelled, so a screen reader can announce what tapping it
 * does.
 */
internal val clearSearchIcon: @Composable () -> Unit = {
    Icon(
        Icons.Filled.Close,
        contentDescription = "Clear skill search",
    )
}

internal val searchSkillsText: @Composable () -> Unit = {
    Text("Search skills")
}

/**
 * The RowScope receiver matches the content slot of Material3 buttons, so this and the other
 * RowScope labels can be passed straight in as button content.
 */
internal val importDraftButtonText: @Composable RowScope.() -> Unit = {
    Text("Import Draft")
}

internal val rejectButtonText: @Composable RowScope.() -> Unit = {
    Text("Reject")
}

internal val backToSkillsButtonText: @Composable RowScope.() -> Unit = {
    Text("Back to Skills")
}

/**
 * The ColumnScope receiver lets this be used as card content; the 18dp spinner with a 2dp stroke
 * sits 10dp from the label, centred on it vertically.
 */
internal val loadingSkillCard: @Composable ColumnScope.() -> Unit = {
    Row(
        modifier = Modifier.padding(16.dp),
        horizontalArrangement = Arrangement.spacedBy(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        CircularProgressIndicator(
            modifier = Modifier.size(18.dp),
            strokeWidth = 2.dp,
        )
        Text("Loading skill...")
    }
}

internal val builtInSkillNotice: @Composable ColumnScope.() -> Unit = {
    Text(
        text = "This built-in skill is runtime guidance. It is shown for transparency, but it is not meant to be run, drafted into Tasks, or shared as a user skill.",
        color = MaterialTheme.colorScheme.onSurfaceVariant,
        style = MaterialTheme.typography.bodyMedium,
    )
}

internal val useInTasksButtonText: @Composable RowScope.() -> Unit = {
    Text("Use in Tasks")
}

internal val sendToAgentButtonText: @Composable RowScope.() -> Unit = {
    Text("Send to selected agent")
}

internal val approveButtonText: @Composable RowScope.() -> Unit = {
    Text("Approve")
}

internal val deleteButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete")
}

internal val deleteSkillButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete Skill")
}

internal val cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
}

internal val recordDemoButtonText: @Composable RowScope.() -> Unit = {
    Text("Record Demo")
}

/**
 * Sets onPrimaryContainer as its text color and adds its own 12dp padding, so it suits a
 * primary-container background with no padding of its own.
 */
internal val fallbackUsedNotice: @Composable () -> Unit = {
    Text(
        text = "Fallback was used or recommended. This run can help improve the skill's reusable guidance.",
        modifier = Modifier.padding(12.dp),
        color = MaterialTheme.colorScheme.onPrimaryContainer,
        style = MaterialTheme.typography.bodySmall,
    )
}

internal val applyButtonText: @Composable RowScope.() -> Unit = {
    Text("Apply")
}

internal val discardButtonText: @Composable RowScope.() -> Unit = {
    Text("Discard")
}

internal val improveFromSelectedButtonText: @Composable RowScope.() -> Unit = {
    Text("Improve from selected")
}
