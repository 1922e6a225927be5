/*
 * Models parsed markdown as blocks: headings, paragraphs, bullets with their marker, tables of
 * header and row cells, and code.
 */
package ai.dalravex.companion.ui.screens

internal sealed interface MarkdownBlock {
    data class Heading(val text: String) : MarkdownBlock
    data class Paragraph(val text: String) : MarkdownBlock
    data class Bullet(val marker: String, val text: String) : MarkdownBlock
    data class Table(val headers: List<String>, val rows: List<List<String>>) : MarkdownBlock
    data class Code(val text: String) : MarkdownBlock
}
