/*
 * Summarizes editable fields on screen; two or more fields with no existing text flag a fresh
 * creation form.
 */
package ai.dalravex.companion.accessibility

data class EditableSurfaceState(
    val fieldCount: Int,
    val hasExistingText: Boolean
) {
    val looksLikeFreshCreationForm: Boolean
        get() = fieldCount >= 2 && !hasExistingText
}
