package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.runtime.NostrContact
import ai.dalravex.companion.runtime.SkillDetail
import ai.dalravex.companion.runtime.SkillImportRecord
import ai.dalravex.companion.runtime.SkillRunSummary
import ai.dalravex.companion.runtime.SkillSummary
import ai.dalravex.companion.runtime.local.DemoTraceSnapshot
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import java.util.Locale
import org.json.JSONObject

// Helpers that build skill file names, read skill markdown from a shared package,
// and set screen state values.
private fun skillExportFileName(skillName: String, packageId: String): String {
  // A blank name falls back to packageId. A slug that trims to empty, such as "!!!", falls back to
  // a fixed stem. "My Skill!" gives "my-skill.SKILL.md".
  val stem = skillName.ifBlank { packageId }.slugifySkillFileName().ifBlank { "dalravex-skill" }
  return "$stem.SKILL.md"
}

/**
 * Lowercases with Locale.US so the result does not depend on the device locale. Each run of other
 * characters becomes one '-', and the edges are trimmed. The 80-character cap is applied after
 * trimming, so a cut can end in '-'.
 */
private fun String.slugifySkillFileName(): String =
  lowercase(Locale.US)
    .replace(Regex("[^a-z0-9._-]+"), "-")
    .trim('.', '-', '_')
    .take(80)

private fun skillMarkdownFromSharePackage(sharePackage: String): String? =
  runCatching {
    JSONObject(sharePackage)
      .optJSONObject("content")
      ?.let {
        // optString returns "" for a missing key, so the camelCase key wins and the snake_case key
        // is read only when that one is blank.
        it.optString("skillMarkdown").ifBlank { it.optString("skill_markdown") }
      }
      ?.takeIf { it.isNotBlank() }
      ?.trim()
  }.getOrNull()

private fun setSkillSummaries(state: MutableState<List<SkillSummary>>, value: List<SkillSummary>) {
  state.value = value
}

private fun setNostrContacts(state: MutableState<List<NostrContact>>, value: List<NostrContact>) {
  state.value = value
}

private fun setQuery(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setFilter(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setSkillDetail(state: MutableState<SkillDetail?>, value: SkillDetail?) {
  state.value = value
}

private fun setNoteBody(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setRunSummary(state: MutableState<SkillRunSummary?>, value: SkillRunSummary?) {
  state.value = value
}

private fun setStatusText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setErrorText(state: MutableState<String?>, value: String?) {
  state.value = value
}

private fun setDraftText(state: MutableState<String>, value: String) {
  state.value = value
}

fun setImportRecords(state: MutableState<List<SkillImportRecord>>, value: List<SkillImportRecord>) {
  state.value = value
}

fun setNoteText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setNameText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setSelectedIndex(state: MutableIntState, value: Int) {
  state.intValue = value
}

private fun setPathText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setUrlText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTraceSnapshot(state: MutableState<DemoTraceSnapshot>, value: DemoTraceSnapshot) {
  state.value = value
}

private fun setMessageText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setKeyText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setOwnerText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setRelayList(state: MutableState<List<String>>, value: List<String>) {
  state.value = value
}

private fun setPackageText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setBodyText(state: MutableState<String>, value: String) {
  state.value = value
}

private fun setTitleText(state: MutableState<String>, value: String) {
  state.value = value
}
