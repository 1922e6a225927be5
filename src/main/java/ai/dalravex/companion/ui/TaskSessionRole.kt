package ai.dalravex.companion.ui

/**
 * Names the two roles a session entry can have: User or Assistant.
 */
enum class TaskSessionRole {
    User,
    Assistant,
}
