package ai.dalravex.companion.ui

import ai.dalravex.companion.openTab
import ai.dalravex.companion.scrollListTo
import ai.dalravex.companion.runtime.local.LocalAgentNetworkStore
import ai.dalravex.companion.runtime.local.LocalNostrAgentPayload
import ai.dalravex.companion.runtime.local.LocalNostrEvent
import ai.dalravex.companion.runtime.local.LocalNostrEventHash
import ai.dalravex.companion.runtime.local.LocalNostrKey
import ai.dalravex.companion.runtime.local.LocalNostrKeyPair
import ai.dalravex.companion.stubs.NostrRelayStandIn
import android.content.Context
import android.content.ContextWrapper
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ApplicationProvider
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * Social messages between the app's Agent ID and a second one, Bob's, whose events the test signs
 * with its own key and puts on the relay stand-in the app fetches from.
 */
@RunWith(RobolectricTestRunner::class)
class SocialMessagingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val relay = NostrRelayStandIn().apply { start() }
    private val bob = LocalNostrKeyPair.generate()

    @After
    fun stop() = relay.stop()

    /** Bob's message event for [to], signed by [signer]. */
    private fun eventFromBob(to: String, text: String, signer: LocalNostrKeyPair = bob, createdAt: Long = System.currentTimeMillis() / 1000L): JSONObject {
        val tags = listOf(listOf("p", to))
        val content = LocalNostrAgentPayload.messageContent(text, "Bob")
        val id = LocalNostrEventHash.eventId(bob.publicKeyHex, createdAt, 1, tags, content)
        return LocalNostrEvent(id, bob.publicKeyHex, createdAt, 1, tags, content, LocalNostrKeyPair.sign(id, signer.privateKeyHex)!!).toJson()
    }

    /** Creates the app's Agent ID and adds [agentId] as a contact; returns the app's public key. */
    private fun addContact(agentId: String, label: String): String {
        val appKey = LocalNostrKey.normalizePublicKey(rule.createAgentId(relay.url))!!
        rule.openTab("Social")
        rule.waitForText("Add Contact")
        rule.onNodeWithText("Add Contact").performScrollTo().performClick()
        rule.onNode(hasText("Their Agent ID") and hasSetTextAction()).performTextInput(agentId)
        rule.onNode(hasText("Name on this phone") and hasSetTextAction()).performTextInput(label)
        rule.onNodeWithText("Save Contact").performScrollTo().performClick()
        return appKey
    }

    /** Leaving Social and coming back refreshes it from the relay. */
    private fun reopenSocial() {
        rule.openTab("Home")
        rule.openTab("Social")
    }

    /** Bob's own app: the same store on preferences of its own, with Bob's key and the phone as his contact. */
    private fun bobsApp(appKey: String): LocalAgentNetworkStore {
        val app = ApplicationProvider.getApplicationContext<Context>()
        val bobsContext = object : ContextWrapper(app) {
            override fun getApplicationContext() = this
            override fun getSharedPreferences(name: String, mode: Int) = app.getSharedPreferences("bob_$name", mode)
        }
        return LocalAgentNetworkStore(bobsContext).apply {
            setupIdentity(bob.privateKeyHex, listOf(relay.url))
            saveContact(appKey, "Phone", listOf(relay.url), trusted = true)
        }
    }

    private fun unreadBadgeShown() = rule.onAllNodes(hasText("1")).fetchSemanticsNodes().isNotEmpty()

    @Test
    fun messagesGoBothWaysThroughTheRelayAndAreMarkedRead() {
        val appKey = addContact(LocalNostrKey.npub(bob.publicKeyHex), "Bob")
        rule.waitForText("Trusted contact saved.")
        relay.events += eventFromBob(appKey, "hello from bob")
        reopenSocial()
        rule.waitForText("hello from bob")
        rule.waitUntil(10_000) { unreadBadgeShown() }

        rule.onAllNodesWithText("Open")[0].performScrollTo().performClick()
        rule.waitForText("hello from bob")
        rule.onNode(hasSetTextAction()).performTextInput("hi bob")
        rule.onNodeWithContentDescription("Send").performClick()
        rule.waitForText("Message sent through 1 relay.")
        val sent = relay.events.mapNotNull { LocalNostrEvent.fromJson(it) }.single { it.pubkey == appKey }
        assertTrue(sent.hasValidSignature() && sent.targets(bob.publicKeyHex))
        assertEquals("hi bob", LocalNostrAgentPayload.textFrom(sent.content))

        rule.onNodeWithText("Back to Social").performClick()
        rule.waitUntil(10_000) { !unreadBadgeShown() }
        rule.onAllNodesWithText("Open")[3].performScrollTo().performClick()
        rule.waitForText("1 messages")
        rule.onNodeWithText("hello from bob").assertExists()
    }

    @Test
    fun forgedEventAndMalformedNpubAreRefused() {
        val appKey = addContact("npub1notavalidkey", "Bob")
        rule.waitForText("Enter a valid npub or 64-character public key.")
        rule.onNode(hasText("Their Agent ID") and hasSetTextAction()).performTextReplacement(LocalNostrKey.npub(bob.publicKeyHex))
        rule.onNodeWithText("Save Contact").performScrollTo().performClick()
        rule.waitForText("Trusted contact saved.")
        relay.events += eventFromBob(appKey, "forged hello", signer = LocalNostrKeyPair.generate())
        relay.events += eventFromBob(appKey, "signed hello")
        reopenSocial()
        rule.waitForText("signed hello")
        rule.onAllNodesWithText("Open")[3].performScrollTo().performClick()
        rule.waitForText("1 messages")
        assertTrue(rule.onAllNodes(hasText("forged hello")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun clearedChatStaysClearedAfterTheNextFetch() {
        val appKey = addContact(LocalNostrKey.npub(bob.publicKeyHex), "Bob")
        rule.waitForText("Trusted contact saved.")
        relay.events += eventFromBob(appKey, "hello from bob")
        reopenSocial()
        rule.waitForText("hello from bob")
        rule.onAllNodesWithText("Open")[0].performScrollTo().performClick()
        rule.onNodeWithText("Clear local chat").performClick()
        rule.onNodeWithText("Clear").performClick()
        rule.onNodeWithText("Back to Social").performClick()
        relay.events += eventFromBob(appKey, "after the clear", createdAt = System.currentTimeMillis() / 1000L + 1)
        reopenSocial()
        rule.waitForText("after the clear")
        assertTrue(rule.onAllNodes(hasText("hello from bob")).fetchSemanticsNodes().isEmpty())
    }

    @Test
    fun savedContactIsListedUnderTrustedContacts() {
        addContact(LocalNostrKey.npub(bob.publicKeyHex), "Bob")
        rule.waitForText("Trusted contact saved.")
        rule.waitForText("Bob")
        rule.onNodeWithText("No trusted contacts yet.").assertDoesNotExist()
    }

    @Test
    fun skillSharedToAContactArrivesAmongItsImports() {
        val appKey = addContact(LocalNostrKey.npub(bob.publicKeyHex), "Bob")
        rule.waitForText("Trusted contact saved.")
        rule.openTab("Skills")
        rule.scrollListTo("System Skills (")
        rule.onNodeWithText("Show").performClick()
        rule.scrollListTo("Summarize Content")
        rule.onNodeWithText("Summarize Content").performClick()
        rule.scrollListTo("Share via Nostr")
        rule.onNodeWithText("Bob").performClick()
        rule.onNodeWithText("Share via Nostr").performClick()
        rule.waitUntil(15_000) { relay.events.any { it.optString("pubkey") == appKey } }
        val sent = relay.events.mapNotNull { LocalNostrEvent.fromJson(it) }.single { it.pubkey == appKey }
        assertTrue(sent.hasValidSignature() && sent.targets(bob.publicKeyHex))

        val bobs = bobsApp(appKey)
        runBlocking { bobs.fetchInbox(50) }
        assertEquals("Summarize Content", bobs.listImports().single().packageInfo.name)
    }
}
