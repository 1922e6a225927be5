package ai.dalravex.companion.runtime.local

/**
 * Where a replayed plan ended. failure defaults to empty, so successful results can omit it.
 */
internal data class LocalFastPathCheckpointResult(
  val ok: Boolean,
  val output: String,
  val failure: String = "",
)
