package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.onTab
import android.content.Intent
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Text shared into the app is previewed, then lands in the Tasks composer. */
@RunWith(RobolectricTestRunner::class)
class ShareIntoAppTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    @Test
    fun sharedTextIsPreviewedAndOpensInTasks() {
        AndroidKeyStoreStandIn.install()
        val share = Intent(ApplicationProvider.getApplicationContext(), MainActivity::class.java)
            .setAction(Intent.ACTION_SEND)
            .setType("text/plain")
            .putExtra(Intent.EXTRA_TEXT, "Buy milk and eggs")
        ActivityScenario.launch<MainActivity>(share)
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Buy milk and eggs", substring = true)).fetchSemanticsNodes().isNotEmpty() }
        rule.onTab("Share").assertIsSelected()
        rule.onNodeWithText("Create Task Without Sending").performScrollTo().performClick()
        rule.onTab("Tasks").assertIsSelected()
        rule.onNode(hasSetTextAction() and hasText("Buy milk and eggs", substring = true)).assertExists()
    }
}
