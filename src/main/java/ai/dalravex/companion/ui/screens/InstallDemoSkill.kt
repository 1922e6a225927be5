/*
 * Installs a drafted demo skill through the local skill registry and returns the registry's
 * install result.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.local.DemoReplayEvidence
import ai.dalravex.companion.runtime.local.DemoSkillDraftResult
import ai.dalravex.companion.runtime.local.LocalSkillInstallResult
import ai.dalravex.companion.runtime.local.LocalSkillRegistry

/**
 * The draft's own replay evidence wins; the passed evidence is used only when the draft's is null.
 */
internal suspend fun installDemoSkill(
    registry: LocalSkillRegistry,
    draft: DemoSkillDraftResult,
    evidence: DemoReplayEvidence
): LocalSkillInstallResult = registry.installDemoSkill(draft.markdown, draft.replayEvidence ?: evidence)
