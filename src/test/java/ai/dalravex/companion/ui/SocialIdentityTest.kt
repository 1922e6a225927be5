package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.openTab
import ai.dalravex.companion.runtime.local.LocalNostrKey
import ai.dalravex.companion.runtime.local.LocalNostrKeyPair
import ai.dalravex.companion.stubs.NostrRelayStandIn
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import org.junit.After
import org.junit.Assert.assertEquals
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
        rule.createAgentId(relay.url)
    }

    /** The recovery key shown at creation and the one exported later are one key, the npub's. */
    @Test
    fun exportedRecoveryKeyIsTheKeyOfTheNpub() {
        val npub = rule.createAgentId(relay.url)
        val created = rule.textStartingWith("nsec1")
        rule.onNodeWithText("Back to Settings").performScrollTo().performClick()
        rule.onAllNodesWithText("Open")[2].performScrollTo().performClick()
        rule.waitForText("Show Recovery Key")
        rule.onNodeWithText("Show Recovery Key").performScrollTo().performClick()
        rule.waitForText("Recovery key ready")
        val exported = rule.textStartingWith("nsec1")
        assertEquals(created, exported)
        val pair = LocalNostrKeyPair.fromPrivateKey(LocalNostrKey.normalizePrivateKey(exported)!!)!!
        assertEquals(npub, LocalNostrKey.npub(pair.publicKeyHex))
    }
}

/** Starts the app and creates its Agent ID in Settings with [relayUrl] as its relay; returns the npub shown. */
internal fun ComposeTestRule.createAgentId(relayUrl: String): String {
    AndroidKeyStoreStandIn.install()
    ActivityScenario.launch(MainActivity::class.java)
    openTab("Settings")
    onAllNodesWithText("Open")[2].performScrollTo().performClick()
    waitForText("Create Agent ID")
    onNode(hasText("Relays") and hasSetTextAction()).performTextReplacement(relayUrl)
    onNodeWithText("Create Agent ID").performScrollTo().performClick()
    waitForText("npub1")
    return textStartingWith("npub1")
}

internal fun ComposeTestRule.waitForText(text: String) =
    waitUntil(15_000) { onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

/** The first text on screen that starts with [prefix], such as an npub or nsec. */
internal fun ComposeTestRule.textStartingWith(prefix: String): String =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }
        .first { it.startsWith(prefix) }
