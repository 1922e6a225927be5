package ai.dalravex.companion.ui

import ai.dalravex.companion.AndroidKeyStoreStandIn
import ai.dalravex.companion.MainActivity
import ai.dalravex.companion.onTab
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.junit4.v2.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Termux's pairing command opens dalravex://setup; only the nonce this app issued is taken. */
@RunWith(RobolectricTestRunner::class)
class SetupPairingTest {
    @get:Rule
    val rule = createEmptyComposeRule()

    private val store by lazy {
        AndroidKeyStoreStandIn.install()
        SetupFormStore(ApplicationProvider.getApplicationContext())
    }

    private fun openPairingLink(nonce: String) {
        store.save(store.load().copy(setupCallbackNonce = "issued-nonce", username = ""))
        val link = Uri.parse("dalravex://setup?host=127.0.0.1&port=8022&username=u0_a190&nonce=$nonce")
        ActivityScenario.launch<MainActivity>(Intent(Intent.ACTION_VIEW, link, ApplicationProvider.getApplicationContext(), MainActivity::class.java))
        rule.waitForIdle()
    }

    @Test
    fun pairingLinkFillsTheSshFieldsAndOpensSettings() {
        openPairingLink("issued-nonce")
        assertEquals("u0_a190", store.load().username)
        rule.onTab("Settings").assertIsSelected()
    }

    @Test
    fun linkWithAnotherNonceIsIgnored() {
        openPairingLink("forged")
        assertEquals("", store.load().username)
    }
}
