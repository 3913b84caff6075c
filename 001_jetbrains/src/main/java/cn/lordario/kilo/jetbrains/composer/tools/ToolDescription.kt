package cn.lordario.kilo.jetbrains.composer.tools

/**
 * Interface for tool descriptions
 */
interface ToolDescription {
    /**
     * Builds the text for this tool from the given context alone.
     */
    fun getDescription(context: DescriptionContext): String
}
