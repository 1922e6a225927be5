package ai.dalravex.companion.accessibility

import android.content.Context
import android.content.SharedPreferences

class AccessibilityConsentStore(context: Context) {
    private val preferences: SharedPreferences = context.applicationContext.getSharedPreferences(
        PREFERENCES_NAME,
        Context.MODE_PRIVATE,
    )

    fun recordAccepted() {
        // apply() writes in the background, so this returns before the values reach disk.
        preferences.edit()
            .putInt(KEY_DISCLOSURE_VERSION, CURRENT_DISCLOSURE_VERSION)
            .putLong(KEY_ACCEPTED_AT, System.currentTimeMillis())
            .apply()
    }

    private companion object {
        /**
         * Saved with each acceptance, so a lower stored value means an earlier disclosure was
         * accepted.
         */
        const val CURRENT_DISCLOSURE_VERSION = 1

        const val PREFERENCES_NAME = "accessibility_consent"
        const val KEY_DISCLOSURE_VERSION = "accepted_disclosure_version"
        const val KEY_ACCEPTED_AT = "accepted_at"
    }
}
