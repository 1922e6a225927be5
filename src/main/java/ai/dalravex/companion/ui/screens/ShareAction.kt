/*
 * Defines the actions a user can choose for an incoming share, each a singleton with its label,
 * subtitle, icon and prompt wording. toTaskRequest is the entry point: it builds a
 * ShareTaskRequest whose submitText comes from buildPrompt and whose displayText comes from
 * buildTaskDisplayText, so what the user sees and what is submitted are built separately from one
 * share. The title and instruction values are not only labels, because buildPrompt copies both
 * verbatim into the prompt.
 */
package ai.dalravex.companion.ui.screens

import ai.dalravex.companion.ui.IncomingShare
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material.icons.automirrored.filled.TextSnippet
import androidx.compose.material.icons.filled.Image
import androidx.compose.material.icons.filled.Link
import androidx.compose.ui.graphics.vector.ImageVector

/**
 * Sealed, so a when over ShareAction can be exhaustive, and each subclass below is a data object,
 * so each action has exactly one instance.
 */
internal sealed class ShareAction(
    val title: String,
    val subtitle: String,
    val displayText: String,
    val instruction: String,
    val icon: ImageVector,
) {
    /**
     * The request always has autoSubmit set to true and carries the share's own attachments. The
     * short displayText is passed to buildTaskDisplayText together with the share, while the full
     * prompt from buildPrompt becomes submitText.
     */
    fun toTaskRequest(share: IncomingShare): ShareTaskRequest {
        return ShareTaskRequest(
            displayText = buildTaskDisplayText(displayText, share),
            submitText = buildPrompt(share),
            attachments = share.attachments,
            autoSubmit = true,
        )
    }

    /**
     * The prompt has a fixed request line, a blank line, "Action: <title>", "Instruction:
     * <instruction>", and then whatever appendSharedContent adds for the share. The final trim
     * drops leading and trailing whitespace, including the newline left by the last appendLine.
     */
    fun buildPrompt(share: IncomingShare): String {
        return buildString {
            appendLine("Please handle this shared content.")
            appendLine()
            appendLine("Action: $title")
            appendLine("Instruction: $instruction")
            // The shared content always comes after the action lines, so the instruction is read
            // before the content it refers to.
            appendSharedContent(share)
        }.trim()
    }

    /**
     * Changing any title or instruction text here also changes the prompt text submitted for that
     * action, not just the on-screen label.
     */
    data object ExtractTodos :
        ShareAction(
            title = "Extract Todos",
            subtitle = "Turn the content into an actionable checklist.",
            displayText = "Extract todos from this shared content",
            instruction = "Extract concrete todos from the shared content. Group related items and call out missing information.",
            icon = Icons.AutoMirrored.Filled.TextSnippet,
        )

    data object DraftReply :
        ShareAction(
            title = "Draft Reply",
            subtitle = "Write a short response based on this content.",
            displayText = "Draft a reply to this shared content",
            instruction = "Draft a natural reply to the shared content. Keep it concise and make reasonable assumptions explicit.",
            icon = Icons.AutoMirrored.Filled.Send,
        )

    /**
     * ExpenseNote and ReceiptFields both name merchant and date. ExpenseNote asks for a summarized
     * note with category and memo, while ReceiptFields asks for raw fields such as line items and
     * taxes.
     */
    data object ExpenseNote :
        ShareAction(
            title = "Create Expense Note",
            subtitle = "Turn this into a reusable expense summary.",
            displayText = "Create an expense note from this receipt",
            instruction = "Create an expense note from the shared receipt. Include merchant, date, category, amount, and a short memo.",
            icon = Icons.AutoMirrored.Filled.TextSnippet,
        )

    data object SaveMemory :
        ShareAction(
            title = "Save Memory",
            subtitle = "Keep this shared content as local memory.",
            displayText = "Save this shared content for later",
            instruction = "Save the important part of this shared content as user-visible local memory. Preserve names, dates, links, decisions, and preferences.",
            icon = Icons.AutoMirrored.Filled.TextSnippet,
        )

    /**
     * WebSummarize, SaveLinkResource and ImageInspect have instructions that refer to a URL or an
     * attached image, so they only make sense for shares that contain one.
     */
    data object WebSummarize :
        ShareAction(
            title = "Summarize Link",
            subtitle = "Read the shared URL and return the key points.",
            displayText = "Summarize this link",
            instruction = "Open the shared URL if needed. Summarize the page in concise bullets and include any useful next steps.",
            icon = Icons.Filled.Link,
        )

    data object ReceiptFields :
        ShareAction(
            title = "Extract Receipt Fields",
            subtitle = "Find merchant, date, items, and total if visible.",
            displayText = "Extract fields from this receipt",
            instruction = "Inspect the shared receipt or invoice. Extract merchant, date, line items, taxes, total, and any unclear fields.",
            icon = Icons.Filled.Image,
        )

    data object SaveLinkResource :
        ShareAction(
            title = "Save Link",
            subtitle = "Keep this URL as reusable local memory.",
            displayText = "Save this link for later",
            instruction = "Save this shared URL as local resource memory. Fetch readable context if available and keep the URL visible in the saved memory.",
            icon = Icons.Filled.Link,
        )

    data object ImageInspect :
        ShareAction(
            title = "Inspect Image",
            subtitle = "Describe the image and identify useful details.",
            displayText = "Inspect this shared image",
            instruction = "Inspect the attached image. Describe important visible details and suggest useful follow-up actions.",
            icon = Icons.Filled.Image,
        )

    data object Summarize :
        ShareAction(
            title = "Summarize",
            subtitle = "Condense the shared content into useful notes.",
            displayText = "Summarize this shared content",
            instruction = "Summarize the shared content clearly. Preserve important names, dates, links, and decisions.",
            icon = Icons.AutoMirrored.Filled.TextSnippet,
        )
}
