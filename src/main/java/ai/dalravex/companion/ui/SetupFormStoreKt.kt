/*
 * Names shared by the setup form store: its preferences file, the per-provider key slots and the
 * migration flag.
 */
package ai.dalravex.companion.ui

import ai.dalravex.companion.runtime.local.LocalModelProvider

internal const val SETUP_PREFS = "setup_form"

/**
 * The enum name follows a dot, e.g. appApiKey.DalraVexBeta.
 */
internal fun LocalModelProvider.apiKeyPreferenceName(): String = "appApiKey.$name"

private const val KEYSTORE_ALIAS = "dalravex_setup_form_key"

private const val ENCRYPTION_VERSION = "v1"

internal const val APP_API_KEYS_MIGRATED = "appApiKeysMigrated"
