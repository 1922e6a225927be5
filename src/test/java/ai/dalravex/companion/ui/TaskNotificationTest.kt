package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.StandIns
import ai.dalravex.companion.onTab
import ai.dalravex.companion.openTab
import ai.dalravex.companion.runtime.RuntimeRunState
import ai.dalravex.companion.runtime.local.LocalRuntimeStore
import android.Manifest
import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** A task that finishes while the app is away is announced, and the announcement opens its run. */
@RunWith(RobolectricTestRunner::class)
class TaskNotificationTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private fun waitForText(text: String) =
        rule.waitUntil(15_000) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private val context = ApplicationProvider.getApplicationContext<Application>()
    private val notifications = shadowOf(context.getSystemService(NotificationManager::class.java))

    private fun sendTask(text: String): ActivityScenario<MainActivity> {
        AndroidKeyStoreStandIn.install()
        StandIns.startHttps()
        shadowOf(context).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        StandIns.useModelKey()
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Tasks")
        rule.onNode(hasSetTextAction()).performTextInput(text)
        rule.onNodeWithContentDescription("Send").performClick()
        return scenario
    }

    @Test
    fun runEndingAfterTheAppStoppedIsNotifiedOnce() {
        StandIns.llm.answerDelayMs = 3_000
        try {
            val scenario = sendTask("Compare two phone plans")
            scenario.moveToState(Lifecycle.State.CREATED)
            rule.waitUntil(15_000) { notifications.allNotifications.isNotEmpty() }
        } finally {
            StandIns.llm.answerDelayMs = 0
        }
        assertEquals("Task finished", notifications.allNotifications.single().extras.getString(Notification.EXTRA_TITLE))
    }

    @Test
    fun runFinishedWhileAwayIsNotifiedAndTheNotificationOpensIt() {
        val scenario = sendTask("check my calendar")
        // The task is under way and the app waits for its next look; the user leaves the app.
        rule.mainClock.autoAdvance = false
        scenario.moveToState(Lifecycle.State.STARTED)
        rule.mainClock.advanceTimeByFrame()
        val runs = LocalRuntimeStore(context)
        rule.waitUntil(15_000) { runs.loadRuns().any { it.state == RuntimeRunState.Done } }
        rule.mainClock.autoAdvance = true

        rule.waitUntil(15_000) { notifications.allNotifications.isNotEmpty() }
        val notification = notifications.allNotifications.single()
        assertEquals("Task finished", notification.extras.getString(Notification.EXTRA_TITLE))
        val open = shadowOf(notification.contentIntent).savedIntent
        scenario.close()
        ActivityScenario.launch<MainActivity>(open)
        waitForText("check my calendar")
        rule.onTab("Tasks").assertIsSelected()
        waitForText("Stand-in model answer to:")
    }
}
