/*
 * Enumerates the three permission groups: General, ScreenContent and AppLocalMemory.
 */
package ai.dalravex.companion.runtime.local

enum class LocalToolPermissionGroup {
    General,
    ScreenContent,
    AppLocalMemory,
}
