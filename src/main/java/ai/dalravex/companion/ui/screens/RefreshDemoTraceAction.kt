/*
 * Wraps refreshDemoTrace as a no-argument handler bound to one demo trace state holder.
 */
package ai.dalravex.companion.ui.screens

internal class RefreshDemoTraceAction(
    private val demoTrace: androidx.compose.runtime.MutableState<ai.dalravex.companion.runtime.local.DemoTraceSnapshot>,
) : () -> Unit {
    override fun invoke() = refreshDemoTrace(demoTrace)
}
