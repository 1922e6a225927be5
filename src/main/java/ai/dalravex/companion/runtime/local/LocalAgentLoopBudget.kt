/*
 * Splits model turns into tool-running steps plus finalization turns. With a limit of 5 and an
 * allowance of 2, turns up to 5 may run tools, and the total is 7.
 */
package ai.dalravex.companion.runtime.local

data class LocalAgentLoopBudget(
    val actionStepLimit: Int,
    val finalizationTurnAllowance: Int,
) {
    init {
        require(actionStepLimit > 0)
        require(finalizationTurnAllowance > 0)
    }

    val modelTurnLimit: Int = actionStepLimit + finalizationTurnAllowance

    fun canExecuteTool(modelTurn: Int): Boolean = modelTurn <= actionStepLimit
}
