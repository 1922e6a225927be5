/*
 * Pairs a runtime health-check state with its title, summary and optional footer.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.RuntimeHealthCheckState

internal data class BackendHomeStatus(
    val state: RuntimeHealthCheckState,
    val title: String,
    val summary: String,
    val footer: String? = null,
)
