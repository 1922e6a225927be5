/*
 * Selects which runtime the home screen reports on, and gives each mode a display name.
 */
package ai.dalravex.companion.ui.screens

enum class HomeBackendMode {
    AppLocal,
    OpenClaw,
}

fun HomeBackendMode.displayName(): String = when (this) {
    HomeBackendMode.AppLocal -> "Built-in Runtime"
    HomeBackendMode.OpenClaw -> "Shell Runtime"
}
