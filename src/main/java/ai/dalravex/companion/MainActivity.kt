package ai.dalravex.companion

import ai.dalravex.companion.ui.ClawCompanionTheme
import ai.dalravex.companion.ui.CompanionApp
import ai.dalravex.companion.ui.requestTaskNotificationPermissionIfNeeded
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

/**
 * The app's only activity: asks once for the task notification permission, then hands the whole
 * screen to the Compose app root.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestTaskNotificationPermissionIfNeeded()
        setContent {
            ClawCompanionTheme {
                CompanionApp()
            }
        }
    }
}
