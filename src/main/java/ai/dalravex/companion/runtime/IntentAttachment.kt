/*
 * Holds one attachment's id, MIME type and display name, plus optional size and local or server
 * locations.
 */
package ai.dalravex.companion.runtime

/**
 * When omitted, type defaults to "image".
 */
data class IntentAttachment(
    val id: String,
    val type: String = "image",
    val mimeType: String,
    val displayName: String,
    val sizeBytes: Long? = null,
    val localPath: String? = null,
    val serverId: String? = null,
    val serverPath: String? = null,
    val downloadUrl: String? = null,
)
