package ai.dalravex.companion

import ai.dalravex.companion.ui.ClawCompanionTheme
import ai.dalravex.companion.ui.CompanionApp
import ai.dalravex.companion.ui.requestTaskNotificationPermissionIfNeeded
import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf

/**
 * The app's only activity: asks once for the task notification permission, then hands the whole
 * screen to the Compose app root. Intents that open it (shares, the task notification, Termux
 * pairing) go to the app root, a later one through onNewIntent since the activity is singleTop.
 */
class MainActivity : ComponentActivity() {
    private val incomingIntent = mutableStateOf<Intent?>(null)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestTaskNotificationPermissionIfNeeded()
        incomingIntent.value = intent
        setContent {
            ClawCompanionTheme {
                CompanionApp(incomingIntent = incomingIntent.value, onIntentHandled = { incomingIntent.value = null })
            }
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        incomingIntent.value = intent
    }
}
