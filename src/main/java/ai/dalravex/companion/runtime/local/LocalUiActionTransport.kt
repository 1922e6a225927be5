/*
 * Identifies the channel through which a local UI action was delivered.
 */
package ai.dalravex.companion.runtime.local

enum class LocalUiActionTransport {
    Adb,
    Accessibility,
    AndroidApi,
    OcrCoordinate,
    Unknown
}
