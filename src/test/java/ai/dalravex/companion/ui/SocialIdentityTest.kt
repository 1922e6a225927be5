package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.openTab
import ai.dalravex.companion.stubs.NostrRelayStandIn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** The agent's Nostr identity is created in Settings with the relay that the test runs. */
@RunWith(RobolectricTestRunner::class)
class SocialIdentityTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val relay = NostrRelayStandIn().apply { start() }

    @After
    fun stop() = relay.stop()

    @Test
    fun identityCreatedWithTheRelayGivesAnNpub() {
        AndroidKeyStoreStandIn.install()
        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Settings")
        rule.onAllNodesWithText("Open")[2].performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("Create Agent ID")).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText("Relays") and hasSetTextAction()).performTextReplacement(relay.url)
        rule.onNodeWithText("Create Agent ID").performScrollTo().performClick()
        rule.waitUntil(10_000) { rule.onAllNodes(hasText("npub1", substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
