package ai.dalravex.companion.runtime.local

/**
 * Private to this file. failure defaults to empty, so successful results can omit it.
 */
private data class LocalFastPathCheckpointResult(
  val ok: Boolean,
  val output: String,
  val failure: String = "",
)
