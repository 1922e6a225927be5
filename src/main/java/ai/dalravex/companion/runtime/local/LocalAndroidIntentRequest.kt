/*
 * Describes an Android intent to launch, selected by kind. Every other field is optional and
 * defaults to null, so callers fill in only what that kind uses.
 */
package ai.dalravex.companion.runtime.local

data class LocalAndroidIntentRequest(
    val kind: LocalAndroidIntentKind,
    val uri: String? = null,
    val fallbackUri: String? = null,
    val packageName: String? = null,
    val settingsPage: String? = null,
    val title: String? = null,
    val text: String? = null,
    val subject: String? = null,
    val mimeType: String? = null,
    val streamUri: String? = null,
    val to: String? = null,
    val phone: String? = null,
    val email: String? = null,
    val location: String? = null,
    val beginTimeMillis: Long? = null,
    val endTimeMillis: Long? = null,
    val allDay: Boolean? = null,
)
