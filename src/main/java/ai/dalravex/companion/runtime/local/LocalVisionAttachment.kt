/*
 * Bundles a file path, its media type and a Base64 string.
 */
package ai.dalravex.companion.runtime.local

internal data class LocalVisionAttachment(
    val path: String,
    val mediaType: String,
    val base64: String,
)
