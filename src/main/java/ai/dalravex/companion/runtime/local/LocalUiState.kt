/*
 * Holds one observation's captured UI context and renders it as labelled text sections (app,
 * accessibility and ocr), leaving out any section whose values are blank.
 */
package ai.dalravex.companion.runtime.local

data class LocalUiState(
    val observationId: Long,
    val packageName: String? = null,
    val windowClass: String? = null,
    val accessibilityState: String = "",
    val ocrState: String = "",
) {
    fun render(): String =
        buildString {
            // Blank package or window values are dropped, so if both are blank no "app:" header is
            // written.
            val appLines = listOfNotNull(
                packageName?.takeIf(String::isNotBlank)?.let { "Package: $it" },
                windowClass?.takeIf(String::isNotBlank)?.let { "Window class: $it" },
            )
            if (appLines.isNotEmpty()) {
                append("app:\n")
                append(appLines.joinToString("\n"))
            }
            accessibilityState.takeIf { it.isNotBlank() }?.let {
                // A newline separates sections only after earlier output, so the result never
                // starts with one; for example, only ocrState "x" renders "ocr:\nx".
                if (isNotEmpty()) {
                    append('\n')
                }
                append("accessibility:\n")
                append(it)
            }
            ocrState.takeIf { it.isNotBlank() }?.let {
                if (isNotEmpty()) {
                    append('\n')
                }
                append("ocr:\n")
                append(it)
            }
        }
}
