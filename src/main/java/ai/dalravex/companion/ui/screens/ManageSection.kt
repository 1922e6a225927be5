/*
 * Lists the manage sections; each has a stable id string, a display title and a subtitle, ordered
 * by declaration.
 */
package ai.dalravex.companion.ui.screens

internal enum class ManageSection(val id: String, val title: String, val subtitle: String) {
    RuntimeLog(
        "runtime_log",
        "Runtime Log",
        "Runtime events and recent tool activity.",
    ),
    ShellLogs(
        "logs",
        "Shell Logs",
        "Runtime log, setup output, and a Termux shell.",
    ),
    Diagnostics("diagnostics", "Diagnostics", "Runtime and capability status details."),
}
