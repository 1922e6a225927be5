/*
 * Holds the outcome of one local tool run: a title and output text, plus optional artifact, token
 * usage, UI state, UI action and mobile plan execution details.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RunTokenUsage

/**
 * Unless given, postActionUiOutcome is whatever postActionUiOutcomeOrNull returns for output, and
 * stableUiVerificationPassed stays false.
 */
data class LocalToolResult(
    val title: String,
    val output: String,
    val artifactType: LocalArtifactType? = null,
    val tokenUsage: RunTokenUsage? = null,
    val artifactAttachment: LocalArtifact? = null,
    val uiActionBeforeState: String? = null,
    val completionUiState: String? = null,
    val stableUiVerificationPassed: Boolean = false,
    val uiAction: LocalUiActionResult? = null,
    val mobilePlanExecution: LocalMobilePlanExecution? = null,
    val postActionUiOutcome: LocalPostActionUiOutcome? = output.postActionUiOutcomeOrNull(),
)
