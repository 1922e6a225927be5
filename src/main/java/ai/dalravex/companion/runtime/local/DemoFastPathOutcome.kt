/*
 * Enumerates fast-path outcomes, each with a lowercase string used in stored JSON. fromStorage
 * trims and lowercases input, so " Generated " matches generated; any unmatched or empty value
 * maps to NotAttempted rather than failing.
 */
package ai.dalravex.companion.runtime.local

import java.util.Locale

enum class DemoFastPathOutcome(val storageValue: String) {
    NotAttempted("not_attempted"),
    Generated("generated"),
    GeneratedAfterRepair("generated_after_repair"),
    ModelDeclined("model_declined"),
    InvalidResponse("invalid_response"),
    SynthesisFailed("synthesis_failed"),
    RepairFailed("repair_failed"),
    RepairDeclined("repair_declined"),
    ValidationFailed("validation_failed"),
    ;

    companion object {
        fun fromStorage(value: String): DemoFastPathOutcome {
            val normalized = value.trim().lowercase(Locale.ROOT)
            return entries.firstOrNull { it.storageValue == normalized } ?: NotAttempted
        }
    }
}
