/*
 * Builds the text sent back to the model after tool calls, such as denials, errors, reminders of
 * the XML tool format and file listings. toolResult returns plain text, or a list of ContentBlock
 * objects when images are given. formatFilesList makes paths relative to a base directory, sorts
 * them by depth and puts LOCK_TEXT_SYMBOL before entries the ignore controller rejects.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.composer.ClineIgnoreController
import cn.lordario.kilo.jetbrains.composer.dto.ContentBlock

object ResponseUtil {

    /**
     * Shared by noToolsUsed and missingToolParameterError so both restate the expected tag layout.
     */
    private val toolUseInstructionsReminder = """# Reminder: Instructions for Tool Use

Tool uses are formatted using XML-style tags. The tool name is enclosed in opening and closing tags, and each parameter is similarly enclosed within its own set of tags. Here's the structure:

<tool_name>
<parameter1_name>value1</parameter1_name>
<parameter2_name>value2</parameter2_name>
...
</tool_name>

For example:

<attempt_completion>
<result>
I have completed the task...
</result>
</attempt_completion>

Always adhere to this format for all tool uses to ensure proper parsing and execution."""

    fun toolDenied(): String = "The user denied this operation."

    /**
     * A null error is interpolated as the text "null" inside the tags.
     */
    fun toolError(error: String? = null): String = "The tool execution failed with the following error:\n<error>\n$error\n</error>"

    fun clineIgnoreError(path: String): String {
        return "Access to $path is blocked by the .coderiderignore file settings. You must try to continue in the task without using this file, or ask the user to update the .coderiderignore file."
    }

    fun noToolsUsed(): String {
        return """
[ERROR] You did not use a tool in your previous response! Please retry with a tool use.

$toolUseInstructionsReminder

# Next Steps

If you have completed the user's task, use the attempt_completion tool. 
If you require additional information from the user, use the ask_followup_question tool. 
Otherwise, if you have not completed the task and do not need additional information, then proceed with the next step of the task. 
(This is an automated message, so do not respond to it conversationally.)
    """.trimIndent()
    }

    /**
     * Returns Any because the result is either a String or a list with the text block first and
     * the image blocks after it; an empty image list yields the bare text.
     */
    fun toolResult(text: String, images: List<String>? = null): Any {
        if (images != null && images.isNotEmpty()) {
            val textBlock = ContentBlock(type = "text", text = text)
            val imageBlocks = formatImagesIntoBlocks(images)
            return listOf(textBlock) + imageBlocks
        }
        return text
    }

    fun imageBlocks(images: List<String>?): List<ContentBlock> {
        return formatImagesIntoBlocks(images)
    }

    fun tooManyMistakes(feedback: String? = null): String {
        return "You seem to be having trouble proceeding. The user has provided the following feedback to help guide you:\n<feedback>\n$feedback\n</feedback>"
    }

    fun missingToolParameterError(paramName: String): String {
        return "Missing value for required parameter '$paramName'. Please retry with complete response.\n\n$toolUseInstructionsReminder"
    }

    fun invalidMcpToolArgumentError(serverName: String, toolName: String): String {
        return """Invalid JSON argument used with $serverName for $toolName. Please retry with a properly formatted JSON argument."""
    }


    fun formatFilesList(
        absolutePath: String,
        files: List<String>,
        didHitLimit: Boolean,
        clineIgnoreController: ClineIgnoreController? = null
    ): String {
        // First sort the relative paths by directory levels and then by the first differing segment
        val sorted = files.map { file ->
            // Remove absolutePath from the file
            val relativePath = file.toRelativePath(absolutePath).removeSuffix("/")
            // The trailing slash is dropped before stripping the base and restored after, so
            // "/p/src/" with base "/p" becomes "src/". The sort then orders by segment count, so
            // "b.txt" comes before "a/b.txt"; "src/" counts two segments because of its slash.
            if (file.endsWith("/")) "$relativePath/" else relativePath
        }.sortedWith(compareBy({ it.segmentCount() }, { it.firstDifference() }))

        // Then mark the paths blocked by the ignore controller
        val clineIgnoreParsed = clineIgnoreController?.let {
            // Runs only when a controller is supplied; otherwise the sorted list is used
            // unchanged.
            sorted.map { filePath ->
                // path is relative to absolute path, not cwd
                val absoluteFilePath = absolutePath.resolve(filePath)
                // The base is rejoined with the relative path, so "/p" and "src/" are checked as
                // "/p/src/"; a false result marks the entry.
                val isIgnored = !it.validateAccess(absoluteFilePath)
                if (isIgnored) {
                    "$LOCK_TEXT_SYMBOL $filePath"
                } else {
                    filePath
                }
            }
        } ?: sorted

        // When the limit was hit, the truncation note is appended even to an empty list; otherwise
        // an empty list, or a lone unmarked empty string such as a file equal to the base, gives
        // "No files found.".
        return if (didHitLimit) {
            val child = clineIgnoreParsed.joinToString(separator = "\n")
            "$child\n\n(File list truncated. Use list_files on specific subdirectories if you need to explore further.)"
        } else if (clineIgnoreParsed.isEmpty() || (clineIgnoreParsed.size == 1 && clineIgnoreParsed[0].isEmpty())) {
            "No files found."
        } else {
            clineIgnoreParsed.joinToString(separator = "\n")
        }
    }

    /**
     * Removes the leading basePath, then one leading slash: base "/p" and "/p/a" give "a".
     */
    private fun String.toRelativePath(basePath: String): String {
        return this.removePrefix(basePath).removePrefix("/")
    }

    /**
     * Joins with a slash without checking for one already present: "/p/" and "a" give "/p//a".
     */
    private fun String.resolve(relativePath: String): String {
        return "$this/$relativePath"
    }

    // 辅助扩展函数
    private fun String.segmentCount(): Int = this.split("/").size
    /**
     * Returns the first segment that differs from the next one, so "a/b.txt" gives "a"; a single
     * segment has no pairs and returns itself.
     */
    private fun String.firstDifference(): String {
        return this.split("/").zipWithNext().firstOrNull { (a, b) -> a != b }?.first ?: this
    }
}
