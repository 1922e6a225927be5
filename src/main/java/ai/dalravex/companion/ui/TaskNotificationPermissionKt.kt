/*
 * Asks for the notification permission on API 33 and later the first time, and after that only
 * while the system still says to show a rationale.
 */
package ai.dalravex.companion.ui

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.os.Build
import androidx.activity.ComponentActivity

fun ComponentActivity.requestTaskNotificationPermissionIfNeeded() {
    if (Build.VERSION.SDK_INT < 33 || checkSelfPermission(Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED) return

    val preferences = getSharedPreferences(PERMISSION_PREFERENCES, Context.MODE_PRIVATE)
    val alreadyAsked = preferences.getBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, false)
    val showRationale = shouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS)
    // Once asked, a false rationale flag means the system will not show the dialog again, so the
    // request is skipped.
    if (alreadyAsked && !showRationale) return

    // The flag is saved before the request, so it stays set even if the dialog is dismissed.
    preferences.edit().putBoolean(KEY_NOTIFICATION_PERMISSION_ASKED, true).apply()
    requestPermissions(arrayOf(Manifest.permission.POST_NOTIFICATIONS), TASK_NOTIFICATION_PERMISSION_REQUEST)
}

private const val TASK_NOTIFICATION_PERMISSION_REQUEST = 3001

private const val PERMISSION_PREFERENCES = "permissions"

private const val KEY_NOTIFICATION_PERMISSION_ASKED = "notification_permission_asked"
