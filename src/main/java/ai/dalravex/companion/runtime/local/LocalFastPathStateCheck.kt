/*
 * Describes an app-state checkpoint: the expected package, texts of which any or all must appear,
 * and whether the package alone may pass.
 */
package ai.dalravex.companion.runtime.local

internal data class LocalFastPathStateCheck(
    val packageName: String = "",
    val visibleAny: List<String> = emptyList(),
    val visibleAll: List<String> = emptyList(),
    val allowPackageOnlyFallback: Boolean = false,
) {
    /**
     * True when there is at least one text in visibleAny or visibleAll.
     */
    val hasVisibleTextChecks: Boolean
        get() = visibleAny.isNotEmpty() || visibleAll.isNotEmpty()
}
