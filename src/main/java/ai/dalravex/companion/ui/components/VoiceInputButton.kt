/*
 * Shows a microphone icon button that opens the system speech recognizer and passes the recognized
 * text back to the caller. A click runs onBeforeLaunch, then starts a free-form recognition
 * request in the device's default locale through an activity-result launcher. The launcher's
 * callback keeps only the first recognized alternative, trims it and, when it is all capitals,
 * rewrites it in sentence case. It then hands the text to onResult, or shows a toast if nothing
 * usable came back.
 */
package ai.dalravex.companion.ui.components

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Intent
import android.speech.RecognizerIntent
import android.widget.Toast
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

@Composable
fun VoiceInputButton(
    enabled: Boolean,
    modifier: Modifier = Modifier,
    prompt: String = "Speak to DalraVex",
    contentDescription: String = "Voice input",
    onBeforeLaunch: () -> Unit = {},
    onResult: (String) -> Unit,
) {
    val context = LocalContext.current
    // The launcher is remembered across recompositions, and its callback runs when the recognizer
    // activity returns.
    val speechLauncher = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode != Activity.RESULT_OK) {
            return@rememberLauncherForActivityResult
        }
        // Missing result data or an empty alternatives list collapses to an empty string through
        // orEmpty.
        val transcript = result.data
            ?.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS)
            ?.firstOrNull()
            ?.trim()
            ?.normalizeSpeechText()
            .orEmpty()
        if (transcript.isBlank()) {
            Toast.makeText(context, "No speech was recognized.", Toast.LENGTH_SHORT).show()
            return@rememberLauncherForActivityResult
        }
        onResult(transcript)
    }

    IconButton(
        onClick = {
            onBeforeLaunch()
            val intent = Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).apply {
                putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
                putExtra(RecognizerIntent.EXTRA_LANGUAGE, Locale.getDefault())
                putExtra(RecognizerIntent.EXTRA_PROMPT, prompt)
            }
            try {
                speechLauncher.launch(intent)
            } catch (_: ActivityNotFoundException) {
                Toast.makeText(context, "Voice input is not available on this device.", Toast.LENGTH_SHORT).show()
            } catch (error: Exception) {
                Toast.makeText(context, error.message ?: "Unable to start voice input.", Toast.LENGTH_SHORT).show()
            }
        },
        modifier = modifier,
        enabled = enabled,
    ) {
        Icon(
            imageVector = Icons.Filled.Mic,
            contentDescription = contentDescription,
        )
    }
}

// Turns an all-caps transcript into sentence case and capitalizes a standalone "i".
private fun String.normalizeSpeechText(): String {
    val trimmed = trim()
    // Mixed-case or lowercase text comes back trimmed but otherwise unchanged.
    if (!looksLikeAllCapsSpeech(trimmed)) return trimmed
    val lower = trimmed.lowercase(Locale.getDefault())
    val builder = StringBuilder(lower.length)
    var capitalizeNext = true
    lower.forEach { character ->
        builder.append(
            if (capitalizeNext && character.isLetter()) {
                capitalizeNext = false
                character.titlecaseChar().toString()
            } else {
                character.toString()
            },
        )
        // Spaces and digits after a terminator leave the flag set, so "HELLO. HOW ARE YOU" becomes
        // "Hello. How are you".
        if (character == '.' || character == '!' || character == '?' || character == '\n') {
            capitalizeNext = true
        }
    }
    return builder.toString().replace(Regex("\\bi\\b"), "I")
}

private fun looksLikeAllCapsSpeech(value: String): Boolean {
    val lettersOnly = buildString {
        value.forEach { character ->
            if (character.isLetter()) append(character)
        }
    }
    // A single letter such as "A" is too little evidence, so it is left unchanged.
    if (lettersOnly.length < 2) return false
    if (lettersOnly.any { it.isLowerCase() }) return false
    // Letters with no case count as neither upper nor lower, so text made only of them returns
    // false.
    return lettersOnly.count { it.isUpperCase() } >= 2
}
