package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.openTab
import ai.dalravex.companion.scrollListTo
import ai.dalravex.companion.runtime.local.LocalAgentNetworkStore
import ai.dalravex.companion.runtime.local.LocalNostrAgentPayload
import ai.dalravex.companion.runtime.local.LocalNostrEvent
import ai.dalravex.companion.runtime.local.LocalNostrEventHash
import ai.dalravex.companion.runtime.local.LocalNostrKey
import ai.dalravex.companion.runtime.local.LocalNostrKeyPair
import ai.dalravex.companion.stubs.NostrRelayStandIn
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performScrollToNode
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * A skill another agent shares over the relay waits under Shared Skills; Import installs it into
 * the library, Dismiss leaves it out. The test plays the other agent, signing its own events.
 */
@RunWith(RobolectricTestRunner::class)
class SkillImportTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val relay = NostrRelayStandIn().apply { start() }

    @After
    fun stop() = relay.stop()

    private fun shareEvent(sender: LocalNostrKeyPair, recipient: String, name: String, createdAt: Long): JSONObject {
        val pkg = JSONObject()
            .put("type", "dalravex.skill.share")
            .put("packageId", "pkg-${name.lowercase().replace(' ', '-')}")
            .put("source", JSONObject().put("name", name).put("description", "$name, shared by another agent.").put("scope", "scenario"))
        val content = LocalNostrAgentPayload.skillContent(pkg.toString(), "Try $name", "Sender")
        val tags = listOf(listOf("p", recipient))
        val id = LocalNostrEventHash.eventId(sender.publicKeyHex, createdAt, 1, tags, content)
        val sig = LocalNostrKeyPair.sign(id, sender.privateKeyHex)!!
        return LocalNostrEvent(id, sender.publicKeyHex, createdAt, 1, tags, content, sig).toJson()
    }

    @Test
    fun acceptedImportJoinsTheLibraryAndADismissedOneDoesNot() {
        AndroidKeyStoreStandIn.install()
        val network = LocalAgentNetworkStore(ApplicationProvider.getApplicationContext())
        val me = network.setupIdentity(null, listOf(relay.url)).publicKey!!
        val sender = LocalNostrKeyPair.generate()
        network.saveContact(LocalNostrKey.npub(sender.publicKeyHex), "Sender", listOf(relay.url), trusted = true)
        val now = System.currentTimeMillis() / 1000
        relay.events += shareEvent(sender, me, "Parking Finder", now - 5)
        relay.events += shareEvent(sender, me, "Coupon Spammer", now)

        ActivityScenario.launch(MainActivity::class.java)
        rule.openTab("Social") // opening Social fetches the inbox from the relay
        rule.waitUntil(15_000) { network.listImports().size == 2 }
        rule.openTab("Skills")
        rule.scrollListTo("Shared Skills")
        val order = network.listImports().map { it.packageInfo.name }
        rule.onAllNodesWithText("Dismiss")[order.indexOf("Coupon Spammer")].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Dismiss").fetchSemanticsNodes().size == 1 }
        rule.onAllNodesWithText("Import")[0].performSemanticsAction(SemanticsActions.OnClick)
        rule.waitUntil(15_000) { rule.onAllNodesWithText("Shared Skills").fetchSemanticsNodes().isEmpty() }

        rule.scrollListTo("Parking Finder")
        val library = SemanticsMatcher.keyIsDefined(SemanticsProperties.VerticalScrollAxisRange) and hasScrollToNodeAction()
        assertTrue(runCatching { rule.onNode(library).performScrollToNode(hasText("Coupon Spammer")) }.isFailure)
    }
}
