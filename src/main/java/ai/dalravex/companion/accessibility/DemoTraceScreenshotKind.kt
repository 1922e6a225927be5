package ai.dalravex.companion.accessibility

internal enum class DemoTraceScreenshotKind {
    Heartbeat,
    KeyState,
}
