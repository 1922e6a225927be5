package ai.dalravex.companion

import ai.dalravex.companion.stubs.GitHubReleasesStandIn
import ai.dalravex.companion.runtime.local.LocalModelProvider
import ai.dalravex.companion.stubs.LlmStandIn
import ai.dalravex.companion.ui.SetupFormStore
import androidx.test.core.app.ApplicationProvider
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import okhttp3.mockwebserver.MockWebServer
import okhttp3.tls.HandshakeCertificates
import okhttp3.tls.HeldCertificate

/**
 * Starts the stand-ins of stubs/ for a test or the launcher: the LLM and gateway stand-in on
 * 127.0.0.1:443 with a certificate for the app's fixed hosts (stubs/hosts maps their names here),
 * and a trust store with its root, so the app's https calls reach it without a changed URL.
 */
object StandIns {
    val llm = LlmStandIn()
    /** GitHub's releases (api.github.com, github.com); other hosts go on to the LLM stand-in. */
    val github = GitHubReleasesStandIn(llm)
    private var https: MockWebServer? = null

    @Synchronized
    fun startHttps() {
        if (https != null) return
        val root = HeldCertificate.Builder().certificateAuthority(0).commonName("DalraVex stand-in root").build()
        val leaf = HeldCertificate.Builder().signedBy(root).apply { HOSTS.forEach { addSubjectAlternativeName(it) } }.build()
        val trustStore = File("target/stand-in-truststore.p12")
        KeyStore.getInstance("PKCS12").apply {
            load(null)
            setCertificateEntry("stand-in-root", root.certificate)
            trustStore.outputStream().use { store(it, PASSWORD.toCharArray()) }
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.absolutePath)
        System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD)
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12")
        https = MockWebServer().apply {
            useHttps(HandshakeCertificates.Builder().heldCertificate(leaf, root.certificate).build().sslSocketFactory(), false)
            dispatcher = github
            start(InetAddress.getByName("127.0.0.1"), 443)
        }
    }

    /** Saves an OpenAI key, so the built-in runtime's agent loop asks the LLM stand-in. */
    fun useModelKey() {
        val store = SetupFormStore(ApplicationProvider.getApplicationContext())
        store.save(store.load().copy(appApiKey = "sk-test", appApiKeys = mapOf(LocalModelProvider.OpenAi to "sk-test")))
    }

    private val HOSTS = listOf("api.openai.com", "api.anthropic.com", "api.deepseek.com", "api.gateway.example", "api.companion.example", "api.github.com", "github.com")
    private const val PASSWORD = "stand-in"
}
