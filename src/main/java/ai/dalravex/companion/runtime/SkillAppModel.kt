/*
 * Per-app skill metadata: optional package, activity, domain and intent fields, plus lists of
 * entry states, controls, verification entries and anchor roles that default to empty.
 */
package ai.dalravex.companion.runtime

data class SkillAppModel(
    val appPackage: String? = null,
    val activity: String? = null,
    val domain: String? = null,
    val intentName: String? = null,
    val intentDescription: String? = null,
    val entryStates: List<String> = emptyList(),
    val reusableControls: List<String> = emptyList(),
    val verification: List<String> = emptyList(),
    val anchorRoles: List<String> = emptyList(),
)
