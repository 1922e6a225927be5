/*
 * Validation result of a fast path; it is valid exactly when no issues are listed.
 */
package ai.dalravex.companion.runtime.local

data class LocalFastPathValidation(
    val issues: List<String>,
) {
    /**
     * Computed once, when the object is constructed.
     */
    val isValid: Boolean = issues.isEmpty()
}
