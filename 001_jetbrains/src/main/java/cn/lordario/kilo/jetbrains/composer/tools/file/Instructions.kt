/*
 * Builds the instruction texts that fetch_instructions returns, one for creating an MCP server and
 * one for creating a custom mode. Each function reads real paths from the MCP hub, the mode
 * manager or the project, and interpolates them into a fixed raw-string template. The functions
 * share no state and need no order of calls. The MCP function is suspending, so it must be called
 * from a coroutine.
 */
package cn.lordario.kilo.jetbrains.composer.tools.file

import cn.lordario.kilo.jetbrains.composer.mode.ComposerModeManager
import cn.lordario.kilo.jetbrains.composer.tools.ToolContext
import com.intellij.openapi.components.service
import java.nio.file.Paths

/**
 * What fetch_instructions returns for "create_mcp_server": where servers live and how one is
 * registered in the MCP settings the hub watches.
 */
suspend fun createMcpServerInstruction(context: ToolContext): String {
    val mcpHub = context.composer.mcpHub
    // The servers folder is interpolated both into step 1 and into the example "args" path, so the
    // sample command points inside it.
    val serversPath = mcpHub.getMcpServersPath()
    // Only the file name of this path is reused for the project copy under .coderider: the two
    // substringAfterLast calls handle both separator styles, since a missing delimiter returns the
    // whole string, so "a\\b\\s.json" and "a/b/s.json" both give "s.json".
    val settingsPath = mcpHub.getMcpSettingsFilePath()
    // trim() drops the leading and trailing newlines of the raw string, so the text starts at its
    // first sentence.
    return """
To create an MCP server, write a program that speaks the Model Context Protocol and register it, so that its tools and resources show up for use with use_mcp_tool and access_mcp_resource.

1. Create the server in its own folder under $serversPath (for example with the official TypeScript or Python MCP SDK). It may use the stdio transport (the hub starts it as a process) or serve streamable HTTP.
2. Build it, and check that it starts.
3. Register it under "mcpServers" in the global settings file $settingsPath (or in the project file .coderider/${settingsPath.substringAfterLast('/').substringAfterLast('\\')} of this project). Keep the servers already there. A stdio server:
{
  "mcpServers": {
    "my-server": {
      "command": "node",
      "args": ["$serversPath/my-server/build/index.js"],
      "env": { "API_KEY": "..." },
      "disabled": false,
      "alwaysAllow": []
    }
  }
}
   A server reached over HTTP has "url" (and optional "headers") instead of "command" and "args".
4. The hub notices the changed settings file and connects the server; ask the user for any secrets it needs (API keys) rather than inventing them.
""".trim()
}

/**
 * What fetch_instructions returns for "create_mode": the files custom modes are kept in and the
 * fields of a mode.
 */
fun createModeInstruction(context: ToolContext): String {
    // The parent folder of this file is also where the rules-<slug> folders of global modes are
    // said to go.
    val globalFile = context.project.service<ComposerModeManager>().getGlobalModeSettingFile()
    // A project without a base path falls back to context.cwd; the same fallback is used for the
    // .crkilo rules folder.
    val projectFile = Paths.get(context.project.basePath ?: context.cwd, ".crkilomodes")
    // The escaped regex "\.md$" stays literal here because raw strings do not process backslash
    // escapes.
    return """
Custom modes are kept in YAML:
- global modes (all projects): $globalFile
- project modes (this project only, they win over global ones with the same slug): $projectFile

Both files hold a list under "customModes". Add the new mode to that list and keep the modes already there:
customModes:
  - slug: docs-writer
    name: Docs Writer
    roleDefinition: You are a technical writer who keeps the documentation of this project clear and current.
    whenToUse: Use this mode to write or update documentation.
    description: Writes and updates documentation
    customInstructions: Prefer short sentences and runnable examples.
    groups:
      - read
      - - edit
        - fileRegex: \.md$
          description: Markdown files only
      - command

Fields:
- slug: unique id of lower-case letters, digits and hyphens
- name: display name
- roleDefinition: who the model is in this mode (goes at the start of the system prompt)
- whenToUse (optional): when to pick this mode, shown to other modes
- description (optional): a short summary for the user
- customInstructions (optional): extra rules for this mode
- groups: the tool groups the mode may use: read, edit, command, browser, mcp, memory. A group may be limited with fileRegex (files the mode may edit) and a description.
Extra instructions for a mode can also go in files under a rules-<slug> folder: in ${globalFile.parent} for a global mode, in ${Paths.get(context.project.basePath ?: context.cwd, ".crkilo")} for a project mode.
""".trim()
}
