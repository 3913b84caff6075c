/*
 * Handles a replace_in_file tool call, which edits a file through SEARCH/REPLACE blocks. It
 * declares path and diff as required and passes the whole tool block and composer to
 * FileService.handleWriteOrReplaceFile. So reading those parameters, and any partial-message,
 * approval or result handling, happens in that service rather than here. The description text
 * tells the model the exact block format and matching rules.
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.service.FileService
import cn.lordario.kilo.jetbrains.composer.tools.BaseToolExecutor
import cn.lordario.kilo.jetbrains.composer.tools.DescriptionContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import cn.lordario.kilo.jetbrains.composer.tools.ToolName
import com.intellij.openapi.components.service

class ReplaceInFileTool : BaseToolExecutor(ToolName.REPLACE_IN_FILE) {

    /**
     * These names must stay equal to the tags in the usage text below, since the model is told to
     * send exactly these tags.
     */
    override fun getRequiredParameters(): List<String> {
        return listOf("path", "diff")
    }

    /**
     * context.isPartial and the parameters are never read here. The raw block is handed over
     * unchanged, so streaming and complete calls both go to the same service method.
     */
    override suspend fun doExecute(context: ToolContext) {
        val fileService = context.project.service<FileService>()
        fileService.handleWriteOrReplaceFile(context.block, context.composer)
    }

    /**
     * The rules in this text are instructions to the model: exact matching, first occurrence only,
     * blocks in file order, and an empty REPLACE section to delete. This class does not check any
     * of them. The example shows a move done as one delete block plus one insert block.
     */
    override fun getDescription(context: DescriptionContext): String {
        return """
## replace_in_file
Description: Request to replace sections of content in an existing file using SEARCH/REPLACE blocks that define exact changes to specific parts of the file. This tool should be used when you need to make targeted changes to specific parts of a file.
Parameters:
- path: (required) The path of the file to modify (relative to the current working directory ${context.cwd})
- diff: (required) One or more SEARCH/REPLACE blocks following this exact format:
  ```
  <<<<<<< SEARCH
  [exact content to find]
  =======
  [new content to replace with]
  >>>>>>> REPLACE
  ```
  Critical rules:
  1. SEARCH content must match the associated file section to find EXACTLY:
     * Match character-for-character including whitespace, indentation, line endings
     * Include all comments, docstrings, etc.
  2. SEARCH/REPLACE blocks will ONLY replace the first match occurrence.
     * Including multiple unique SEARCH/REPLACE blocks if you need to make multiple changes.
     * Include *just* enough lines in each SEARCH section to uniquely match each set of lines that need to change.
     * When using multiple SEARCH/REPLACE blocks, list them in the order they appear in the file.
  3. Keep SEARCH/REPLACE blocks concise:
     * Break large SEARCH/REPLACE blocks into a series of smaller blocks that each change a small portion of the file.
     * Include just the changing lines, and a few surrounding lines if needed for uniqueness.
     * Do not include long runs of unchanging lines in SEARCH/REPLACE blocks.
     * Each line must be complete. Never truncate lines mid-way through as this can cause matching failures.
  4. Special operations:
     * To move code: Use two SEARCH/REPLACE blocks (one to delete from original + one to insert at new location)
     * To delete code: Use empty REPLACE section
Usage:
<replace_in_file>
<path>File path here</path>
<diff>
Search and replace blocks here
</diff>
</replace_in_file>

Example: Requesting to make targeted edits to a file

<replace_in_file>
<path>src/components/App.tsx</path>
<diff>
<<<<<<< SEARCH
import React from 'react';
=======
import React, { useState } from 'react';
>>>>>>> REPLACE

<<<<<<< SEARCH
function handleSubmit() {
  saveData();
  setLoading(false);
}

=======
>>>>>>> REPLACE

<<<<<<< SEARCH
return (
  <div>
=======
function handleSubmit() {
  saveData();
  setLoading(false);
}

return (
  <div>
>>>>>>> REPLACE
</diff>
</replace_in_file>
""".trimIndent()
    }
}
