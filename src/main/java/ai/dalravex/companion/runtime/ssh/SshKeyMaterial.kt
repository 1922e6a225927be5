package ai.dalravex.companion.runtime.ssh

data class SshKeyMaterial(
    val privateKeyPem: String,
    val publicKeyOpenSsh: String,
)
