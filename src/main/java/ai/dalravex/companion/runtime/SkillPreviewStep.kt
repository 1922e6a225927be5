/*
 * One step in a skill preview, with its backend, risk and optional expected verification;
 * confirmation defaults to false.
 */
package ai.dalravex.companion.runtime

data class SkillPreviewStep(
    val id: String,
    val title: String,
    val description: String,
    val backend: String,
    val risk: SkillRisk,
    val requiresConfirmation: Boolean = false,
    val expectedVerification: String? = null,
)
