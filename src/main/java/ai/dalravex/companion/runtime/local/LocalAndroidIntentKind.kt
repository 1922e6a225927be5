/*
 * A fixed set of ten intent kinds, such as ViewUri, Dial, Sms and File.
 */
package ai.dalravex.companion.runtime.local

enum class LocalAndroidIntentKind {
    ViewUri,
    Settings,
    ShareText,
    ShareFile,
    Dial,
    Sms,
    Email,
    Calendar,
    Contact,
    File,
}
