/*
 * Pairs a package or component name with a display label for launching.
 */
package ai.dalravex.companion.runtime.local

internal data class AppLaunchTarget(
    val packageOrComponent: String,
    val label: String,
)
