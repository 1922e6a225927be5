/*
 * Holds a skill id together with the RuntimeCommandResult reported for it.
 */
package ai.dalravex.companion.runtime.local

import ai.dalravex.companion.runtime.RuntimeCommandResult

data class LocalSkillInstallResult(
    val skillId: String,
    val result: RuntimeCommandResult,
)
