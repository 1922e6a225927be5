/*
 * Filters local tool ids by three experiment switches; the two sets below list the ADB and Android
 * intent tools that those switches gate.
 */
package ai.dalravex.companion.runtime.local

val LOCAL_ADB_DIRECT_TOOL_IDS = setOf(
  "adb_shell",
  "adb_command_catalog",
  "adb_command",
  "android_system_setting",
)

val LOCAL_ANDROID_INTENT_ACTION_TOOL_IDS = setOf(
  "share_artifact",
  "android_open_uri",
  "android_open_store",
  "android_open_settings",
  "android_open_maps",
  "android_open_media",
  "android_share_text",
  "android_dial",
  "android_sms_draft",
  "android_email_draft",
  "android_open_file",
  "open_url",
  "open_share_sheet",
  "create_calendar_event",
  "create_contact",
  "run_app_intent",
)

/**
 * Each switch hides only its own ids: with adbDirectToolsEnabled false, "adb_shell" is hidden,
 * while an id outside both sets that is not "android_run_mobile_plan" stays visible whatever the
 * switches say.
 */
fun String.isVisibleForExperimentSwitches(
  planToolEnabled: Boolean,
  adbDirectToolsEnabled: Boolean,
  androidIntentActionsEnabled: Boolean,
): Boolean =
  (planToolEnabled || this != "android_run_mobile_plan") &&
    (adbDirectToolsEnabled || this !in LOCAL_ADB_DIRECT_TOOL_IDS) &&
    (androidIntentActionsEnabled || this !in LOCAL_ANDROID_INTENT_ACTION_TOOL_IDS)
