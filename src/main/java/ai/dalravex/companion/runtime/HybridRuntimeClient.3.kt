package ai.dalravex.companion.runtime

import ai.dalravex.companion.runtime.local.LocalAppRuntimeClient
import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences

// Serves skill routing, lookup and preview from the local client first and falls back
// to the remote client when it is connected.
class HybridRuntimeClient(
    private val context: Context,
    private val sessionStore: SessionStore,
    private val localEncryptedSharedPreferencesFactory: () -> EncryptedSharedPreferences? = {
        LocalAppRuntimeClient.createEncryptedPreferences(context)
    },
) : RuntimeClient {

    private val local = LocalAppRuntimeClient(
        context = context,
        localEncryptedSharedPreferencesFactory = localEncryptedSharedPreferencesFactory,
    )
    private val remote: RuntimeClient = RemoteRuntimeClient(context, sessionStore)

    override suspend fun routeSkills(
        text: String,
        inputs: Map<String, String>,
        appPackage: String?,
        limit: Int,
        allowAutoFastPath: Boolean,
    ): SkillRouteResult {
        // Local routing always runs, even when remote is used, because its result is both the
        // fallback and the base of the merge.
        val localResult = local.routeSkills(
            text = text,
            inputs = inputs,
            appPackage = appPackage,
            limit = limit,
            allowAutoFastPath = allowAutoFastPath,
        )
        val remoteAttempt = if (!isRemoteConnected()) {
            null
        } else {
            // A thrown remote error becomes null, so it is treated like a disconnected remote.
            runCatching {
                remote.routeSkills(
                    text = text,
                    inputs = inputs,
                    appPackage = appPackage,
                    limit = limit,
                    allowAutoFastPath = allowAutoFastPath,
                )
            }.getOrNull()
        }
        // Disconnected, failed and not-ok remote replies all return the local result unchanged.
        if (remoteAttempt?.ok != true) return localResult

        // Local suggestions win when both sides offer the same skill id.
        val merged = (localResult.suggestions + remoteAttempt.suggestions)
            .distinctBy { it.skillId }
            .sortedByDescending { it.matchScore }
            .take(limit.coerceAtLeast(1))
        // Only suggestions come from the merge; other fields stay local. The limit is raised to at
        // least 1, so limit 0 still keeps the top suggestion.
        return localResult.copy(suggestions = merged)
    }

    override suspend fun getSkill(id: String): SkillDetail =
        when {
            // A skill found locally is never fetched remotely, and a failing remote call falls
            // back to local.
            hasSkill(local, id) -> local.getSkill(id)
            !isRemoteConnected() -> local.getSkill(id)
            else -> runCatching { remote.getSkill(id) }.getOrElse { local.getSkill(id) }
        }

    override suspend fun previewSkill(id: String, inputs: Map<String, String>): SkillPreviewPlan =
        when {
            hasSkill(local, id) -> local.previewSkill(id, inputs)
            !isRemoteConnected() -> local.previewSkill(id, inputs)
            else -> runCatching { remote.previewSkill(id, inputs) }.getOrElse { local.previewSkill(id, inputs) }
        }

}
