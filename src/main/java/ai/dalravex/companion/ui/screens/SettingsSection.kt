/*
 * Enumerates the settings screen's sections, each pairing a display title with a one-line
 * subtitle.
 */
package ai.dalravex.companion.ui.screens

enum class SettingsSection(
    val title: String,
    val subtitle: String,
) {
    RuntimeSetup("Runtime Setup", "Termux pairing, model keys, Telegram, and install repair."),
    RuntimeTools("Runtime Tools", "Runtime log and diagnostics."),
    /**
     * Displayed titles need not match constant names: Sharing shows "Social Identity" and Chat
     * shows "Options".
     */
    Sharing("Social Identity", "Identity and relays for Social messaging."),
    Chat("Options", "Display, runtime, privacy, and task behavior."),
    AppUpdate("App Update", "Check the latest DalraVex Android release on GitHub."),
}
