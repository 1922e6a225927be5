/*
 * Turns the runtime's skill enums into display text, tint colors and icons, and draws them as
 * small pill chips. Each typed chip composable calls the matching label() and color() extension
 * and hands both to LabelChip, which draws the tinted surface. label() and icon() are plain
 * functions usable anywhere, but every color() is @Composable because some branches read
 * MaterialTheme.colorScheme, so they can only be called during composition. Every when returns a
 * value and has no else branch, so adding a constant to one of these enums stops this file from
 * compiling until a branch is added.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.SkillExecutionState
import ai.dalravex.companion.runtime.SkillHistoryKind
import ai.dalravex.companion.runtime.SkillHistoryStatus
import ai.dalravex.companion.runtime.SkillInputSpec
import ai.dalravex.companion.runtime.SkillRecommendedActionMode
import ai.dalravex.companion.runtime.SkillRisk
import ai.dalravex.companion.runtime.SkillRouteConfidence
import ai.dalravex.companion.runtime.SkillRunStatus
import ai.dalravex.companion.runtime.SkillScope
import ai.dalravex.companion.runtime.SkillSource
import ai.dalravex.companion.runtime.SkillStatus

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Error
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp

/**
 * Shows the bare status label, so Approved and Tested chips differ only by text, since both map to
 * the primary color.
 */
@Composable
fun StatusChip(status: SkillStatus) {
    LabelChip(
        label = status.label(),
        color = status.color(),
    )
}

@Composable
fun RiskChip(risk: SkillRisk) {
    // Only this chip adds a prefix, so SkillRisk.High reads "Risk High", which keeps it apart from
    // a ConfidenceChip that also shows "High".
    LabelChip(
        label = "Risk ${risk.label()}",
        color = risk.color(),
    )
}

@Composable
fun SourceChip(source: SkillSource) {
    LabelChip(
        label = source.label(),
        color = source.color(),
    )
}

@Composable
fun ScopeChip(scope: SkillScope) {
    LabelChip(
        label = scope.label(),
        color = scope.color(),
    )
}

@Composable
fun ConfidenceChip(confidence: SkillRouteConfidence) {
    // Shares the words High, Medium and Low with risk but inverts the coloring: high confidence
    // takes the same fixed constant that marks low risk, and low confidence falls back to
    // onSurfaceVariant rather than error.
    LabelChip(
        label = confidence.label(),
        color = confidence.color(),
    )
}

@Composable
fun ExecutionStateChip(state: SkillExecutionState) {
    LabelChip(
        label = state.label(),
        color = state.color(),
    )
}

@Composable
fun RecommendedActionChip(mode: SkillRecommendedActionMode) {
    LabelChip(
        label = mode.label(),
        color = mode.color(),
    )
}

// Pill-shaped single-line chip tinted with a translucent version of the given color.
@Composable
fun LabelChip(label: String, color: Color) {
    // The 999.dp radius is larger than half of any chip height, so the corners are clamped and the
    // ends come out fully round. copy(alpha = 0.13f) replaces the color's alpha rather than
    // scaling it, so the background tint is the same strength for every input color.
    Surface(
        shape = RoundedCornerShape(999.dp),
        color = color.copy(alpha = 0.13f),
    ) {
        // With one line and an ellipsis, a long label such as "Waiting for confirmation" is cut
        // off when the parent limits the width, instead of wrapping and making the chip taller.
        Text(
            text = label,
            modifier = Modifier.padding(horizontal = 9.dp, vertical = 5.dp),
            color = color,
            style = MaterialTheme.typography.labelMedium,
            maxLines = 1,
            overflow = TextOverflow.Ellipsis,
        )
    }
}

/**
 * A required input gets " *" appended, so label "Name" with required = true becomes "Name *".
 * Otherwise the label is returned unchanged.
 */
internal fun SkillInputSpec.requiredLabel(): String {
    return if (required) "$label *" else label
}

fun SkillStatus.label(): String {
    return when (this) {
        SkillStatus.Draft -> "Draft"
        SkillStatus.Approved -> "Approved"
        SkillStatus.Tested -> "Tested"
        SkillStatus.Trusted -> "Trusted"
        SkillStatus.Broken -> "Broken"
    }
}

/**
 * The fixed Color constants here and below are not taken from the color scheme, so they stay the
 * same whatever MaterialTheme supplies, unlike the colorScheme branches.
 */
@Composable
fun SkillStatus.color(): Color {
    return when (this) {
        SkillStatus.Draft -> MaterialTheme.colorScheme.onSurfaceVariant
        SkillStatus.Approved -> MaterialTheme.colorScheme.primary
        SkillStatus.Tested -> MaterialTheme.colorScheme.primary
        SkillStatus.Trusted -> Color(0xFF1F7A5C)
        SkillStatus.Broken -> MaterialTheme.colorScheme.error
    }
}

fun SkillRisk.label(): String {
    return when (this) {
        SkillRisk.Low -> "Low"
        SkillRisk.Medium -> "Medium"
        SkillRisk.High -> "High"
    }
}

/**
 * 0xFF8A5A00 is reused across enums for in-between or attention states: Medium risk, Installed,
 * System, NeedsInputs, NeedsRepair, Partial and WaitingForConfirmation.
 */
@Composable
fun SkillRisk.color(): Color {
    return when (this) {
        SkillRisk.Low -> Color(0xFF1F7A5C)
        SkillRisk.Medium -> Color(0xFF8A5A00)
        SkillRisk.High -> MaterialTheme.colorScheme.error
    }
}

fun SkillSource.label(): String {
    return when (this) {
        SkillSource.Demo -> "Demo"
        SkillSource.Generated -> "Generated"
        SkillSource.Installed -> "Installed"
        SkillSource.Unknown -> "Unknown"
    }
}

@Composable
fun SkillSource.color(): Color {
    return when (this) {
        SkillSource.Demo -> MaterialTheme.colorScheme.primary
        SkillSource.Generated -> Color(0xFF1F7A5C)
        SkillSource.Installed -> Color(0xFF8A5A00)
        SkillSource.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * An Unknown scope is shown as "General", while SkillSource.Unknown is shown as "Unknown", so the
 * two fallbacks read differently.
 */
fun SkillScope.label(): String {
    return when (this) {
        SkillScope.App -> "App"
        SkillScope.Scenario -> "Scenario"
        SkillScope.Tool -> "Tool"
        SkillScope.System -> "System"
        SkillScope.Unknown -> "General"
    }
}

@Composable
fun SkillScope.color(): Color {
    return when (this) {
        SkillScope.App -> MaterialTheme.colorScheme.primary
        SkillScope.Scenario -> Color(0xFF1F7A5C)
        SkillScope.Tool -> Color(0xFF375A7F)
        // 0xFF375A7F appears only for the Tool scope in this file.
        SkillScope.System -> Color(0xFF8A5A00)
        SkillScope.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

fun SkillRouteConfidence.label(): String {
    return when (this) {
        SkillRouteConfidence.High -> "High"
        SkillRouteConfidence.Medium -> "Medium"
        SkillRouteConfidence.Low -> "Low"
    }
}

@Composable
fun SkillRouteConfidence.color(): Color {
    return when (this) {
        SkillRouteConfidence.High -> Color(0xFF1F7A5C)
        SkillRouteConfidence.Medium -> Color(0xFF8A5A00)
        SkillRouteConfidence.Low -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * An Unknown execution state is presented as "Preview" rather than as an error or a blank.
 */
fun SkillExecutionState.label(): String {
    return when (this) {
        SkillExecutionState.SkillReady -> "Skill ready"
        SkillExecutionState.NeedsInputs -> "Needs inputs"
        SkillExecutionState.NeedsRepair -> "Needs repair"
        SkillExecutionState.GuidanceOnly -> "Guidance only"
        SkillExecutionState.AgentGuidance -> "Agent guidance"
        SkillExecutionState.Broken -> "Broken"
        SkillExecutionState.Unknown -> "Preview"
    }
}

@Composable
fun SkillExecutionState.color(): Color {
    // Both Needs* states share one color and both guidance states share primary, so only the label
    // tells those pairs apart.
    return when (this) {
        SkillExecutionState.SkillReady -> Color(0xFF1F7A5C)
        SkillExecutionState.NeedsInputs -> Color(0xFF8A5A00)
        SkillExecutionState.NeedsRepair -> Color(0xFF8A5A00)
        SkillExecutionState.GuidanceOnly -> MaterialTheme.colorScheme.primary
        SkillExecutionState.AgentGuidance -> MaterialTheme.colorScheme.primary
        SkillExecutionState.Broken -> MaterialTheme.colorScheme.error
        SkillExecutionState.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * The text does not echo the constant name: RunWithSkillContext reads "Use in Tasks", and Unknown
 * reads "Recommendation".
 */
fun SkillRecommendedActionMode.label(): String {
    return when (this) {
        SkillRecommendedActionMode.RunFastPath -> "Run fast path"
        SkillRecommendedActionMode.RunWithSkillContext -> "Use in Tasks"
        SkillRecommendedActionMode.None -> "No action"
        SkillRecommendedActionMode.Unknown -> "Recommendation"
    }
}

@Composable
fun SkillRecommendedActionMode.color(): Color {
    // None and Unknown both fall back to onSurfaceVariant, so they differ only by label.
    return when (this) {
        SkillRecommendedActionMode.RunFastPath -> Color(0xFF1F7A5C)
        SkillRecommendedActionMode.RunWithSkillContext -> MaterialTheme.colorScheme.primary
        SkillRecommendedActionMode.None -> MaterialTheme.colorScheme.onSurfaceVariant
        SkillRecommendedActionMode.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

/**
 * Only label() exists for this enum here, with no color() or chip composable, and Unknown reads as
 * "History".
 */
fun SkillHistoryKind.label(): String {
    return when (this) {
        SkillHistoryKind.Demo -> "Demo"
        SkillHistoryKind.Run -> "Run"
        SkillHistoryKind.Feedback -> "Feedback"
        SkillHistoryKind.Update -> "Update"
        SkillHistoryKind.Unknown -> "History"
    }
}

/**
 * Unlike the scope and execution fallbacks, Unknown is shown literally as "Unknown".
 */
fun SkillHistoryStatus.label(): String {
    return when (this) {
        SkillHistoryStatus.Success -> "Success"
        SkillHistoryStatus.Failed -> "Failed"
        SkillHistoryStatus.Partial -> "Partial"
        SkillHistoryStatus.Unknown -> "Unknown"
    }
}

@Composable
fun SkillHistoryStatus.color(): Color {
    return when (this) {
        SkillHistoryStatus.Success -> Color(0xFF1F7A5C)
        SkillHistoryStatus.Failed -> MaterialTheme.colorScheme.error
        SkillHistoryStatus.Partial -> Color(0xFF8A5A00)
        SkillHistoryStatus.Unknown -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}

fun SkillRunStatus.label(): String {
    return when (this) {
        SkillRunStatus.Pending -> "Pending"
        SkillRunStatus.Running -> "Running"
        SkillRunStatus.WaitingForConfirmation -> "Waiting for confirmation"
        SkillRunStatus.Completed -> "Completed"
        SkillRunStatus.Failed -> "Failed"
        SkillRunStatus.Cancelled -> "Cancelled"
    }
}

fun SkillRunStatus.icon(): ImageVector {
    return when (this) {
        SkillRunStatus.Pending -> Icons.Filled.Info
        SkillRunStatus.Running -> Icons.Filled.Info
        SkillRunStatus.WaitingForConfirmation -> Icons.Filled.Warning
        SkillRunStatus.Completed -> Icons.Filled.CheckCircle
        SkillRunStatus.Failed -> Icons.Filled.Error
        SkillRunStatus.Cancelled -> Icons.Filled.Warning
    }
}

@Composable
fun SkillRunStatus.color(): Color {
    // Cancelled and Pending share onSurfaceVariant and are told apart by their icons, Warning
    // versus Info. Failed is the only run status drawn in the error color.
    return when (this) {
        SkillRunStatus.Pending -> MaterialTheme.colorScheme.onSurfaceVariant
        SkillRunStatus.Running -> MaterialTheme.colorScheme.primary
        SkillRunStatus.WaitingForConfirmation -> Color(0xFF8A5A00)
        SkillRunStatus.Completed -> Color(0xFF1F7A5C)
        SkillRunStatus.Failed -> MaterialTheme.colorScheme.error
        SkillRunStatus.Cancelled -> MaterialTheme.colorScheme.onSurfaceVariant
    }
}
