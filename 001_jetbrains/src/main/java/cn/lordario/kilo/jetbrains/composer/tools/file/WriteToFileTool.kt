/*
 * Declares the write_to_file tool and hands the whole execution to the project's
 * FileService.handleWriteOrReplaceFile, passing only the current block and composer. Reading the
 * parameters, writing the file and reporting the result are all left to that service, not done
 * here. getDescription returns the prompt text, with the working directory filled in, that tells
 * the model how to call the tool.
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.service.FileService
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName

import com.intellij.openapi.components.service

class WriteToFileTool : BaseToolExecutor(ToolName.WRITE_TO_FILE) {

    /**
     * Only path and content are declared; unlike SearchFilesTool, this tool lists no optional
     * parameters.
     */
    override fun getRequiredParameters(): List<String> = listOf("path", "content")

    override suspend fun doExecute(context: ToolContext) {
        // Path and content are not extracted here; the raw block goes to the service along with
        // the composer that receives the result.
        context.project.service<FileService>().handleWriteOrReplaceFile(
            context.block,
            context.composer
        )
    }

    /**
     * The description insists on the complete file content because the given content overwrites an
     * existing file in full.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """
## write_to_file
Description: Request to write content to a file at the specified path. If the file exists, it will be overwritten with the provided content. If the file doesn't exist, it will be created. This tool will automatically create any directories needed to write the file.
Parameters:
- path: (required) The path of the file to write to (relative to the current working directory ${context.cwd})
- content: (required) The content to write to the file. ALWAYS provide the COMPLETE intended content of the file, without any truncation or omissions. You MUST include ALL parts of the file, even if they haven't been modified.
Usage:
<write_to_file>
<path>File path here</path>
<content>
Your file content here
</content>
</write_to_file>

Example: Requesting to create a new file

<write_to_file>
<path>src/frontend-config.json</path>
<content>
{
  "apiEndpoint": "https://api.example.com",
  "theme": {
    "primaryColor": "#007bff",
    "secondaryColor": "#6c757d",
    "fontFamily": "Arial, sans-serif"
  },
  "features": {
    "darkMode": true,
    "notifications": true,
    "analytics": false
  },
  "version": "1.0.0"
}
</content>
</write_to_file>
""".trimIndent()
    }
}
