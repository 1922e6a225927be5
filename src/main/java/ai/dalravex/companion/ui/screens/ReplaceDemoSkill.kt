/*
 * Overwrites the stored skill named by targetSkillId with a drafted demo skill's markdown, through
 * the local registry.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.DemoReplayEvidence
import ai.dalravex.companion.runtime.local.DemoSkillDraftResult
import ai.dalravex.companion.runtime.local.LocalSkillInstallResult
import ai.dalravex.companion.runtime.local.LocalSkillRegistry

/**
 * The draft's replay evidence takes precedence; mergedEvidence is sent only when the draft carries
 * none.
 */
internal suspend fun replaceDemoSkill(
    registry: LocalSkillRegistry,
    targetSkillId: String,
    draft: DemoSkillDraftResult,
    mergedEvidence: DemoReplayEvidence
): LocalSkillInstallResult = registry.replaceStoredSkill(
    targetSkillId,
    draft.markdown,
    draft.replayEvidence ?: mergedEvidence
)
