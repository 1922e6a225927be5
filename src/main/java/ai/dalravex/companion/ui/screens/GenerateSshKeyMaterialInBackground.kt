/*
 * Suspending pass-through that returns whatever generateSshKeyMaterial produces, adding no logic.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.ssh.SshKeyMaterial
import ai.dalravex.companion.runtime.ssh.generateSshKeyMaterial

internal suspend fun generateSshKeyMaterialInBackground(): SshKeyMaterial {
    return generateSshKeyMaterial()
}
