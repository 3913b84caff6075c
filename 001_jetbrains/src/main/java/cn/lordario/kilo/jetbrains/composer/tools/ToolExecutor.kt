package cn.lordario.kilo.jetbrains.composer.tools

/**
 * Interface for tool executors
 */
interface ToolExecutor : ToolDescription {
    /**
     * This is the tool this executor serves. Unless overridden, the hooks below skip validation,
     * list no parameters and never ask for approval.
     */
    val toolName: ToolName

    /**
     * Execute the tool with the given context
     */
    suspend fun execute(context: ToolContext)

    /**
     * Validate the tool parameters before execution
     */
    fun validateParameters(context: ToolContext) {
        // Default implementation - no validation
    }

    /**
     * Get required parameters for this tool
     */
    fun getRequiredParameters(): List<String> = emptyList()

    /**
     * Get optional parameters for this tool
     */
    fun getOptionalParameters(): List<String> = emptyList()

    /**
     * Check if the tool requires user approval
     */
    fun requiresApproval(context: ToolContext): Boolean = false

    /**
     * Get the tool description for system prompts
     */
    override fun getDescription(context: DescriptionContext): String
}
