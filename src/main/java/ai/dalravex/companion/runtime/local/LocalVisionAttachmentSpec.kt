/*
 * Pairs an attachment path with an integer byte limit, maxBytes.
 */
package ai.dalravex.companion.runtime.local

data class LocalVisionAttachmentSpec(
    val path: String,
    val maxBytes: Int,
)
