/*
 * Fills a project's ToolRegistry with one instance of each tool executor, then reports which
 * grouped tools are registered. initializeTools must run first, because verifyToolRegistration and
 * getRegistrationStatus only query the same per-project registry it writes to.
 */
package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.composer.tools.browser.BrowserActionTool
import cn.lordario.kilo.jetbrains.composer.tools.command.ExecuteCommandTool
import cn.lordario.kilo.jetbrains.composer.tools.file.FetchInstructionsTool
import cn.lordario.kilo.jetbrains.composer.tools.file.ListCodeDefinitionNamesTool
import cn.lordario.kilo.jetbrains.composer.tools.file.ListFilesTool
import cn.lordario.kilo.jetbrains.composer.tools.file.NewRuleTool
import cn.lordario.kilo.jetbrains.composer.tools.file.ReadFileTool
import cn.lordario.kilo.jetbrains.composer.tools.file.ReplaceInFileTool
import cn.lordario.kilo.jetbrains.composer.tools.file.SearchFilesTool
import cn.lordario.kilo.jetbrains.composer.tools.file.WriteToFileTool
import cn.lordario.kilo.jetbrains.composer.tools.interaction.AskFollowupQuestionTool
import cn.lordario.kilo.jetbrains.composer.tools.interaction.AttemptCompletionTool
import cn.lordario.kilo.jetbrains.composer.tools.interaction.PlanModeResponseTool
import cn.lordario.kilo.jetbrains.composer.tools.interaction.RunSlashCommandTool
import cn.lordario.kilo.jetbrains.composer.tools.mcp.AccessMcpResourceTool
import cn.lordario.kilo.jetbrains.composer.tools.mcp.UseMcpToolTool
import cn.lordario.kilo.jetbrains.composer.tools.memory.CreateMemoryTool
import cn.lordario.kilo.jetbrains.composer.tools.task.NewTaskTool
import cn.lordario.kilo.jetbrains.composer.tools.task.SwitchModeTool
import cn.lordario.kilo.jetbrains.composer.tools.todo.UpdateTodoListTool

import com.intellij.openapi.project.Project

/**
 * Initialization class that registers all tool executors
 */
object ToolInitializer {

    /**
     * Initialize and register all tool executors
     */
    fun initializeTools(project: Project) {
        // Fresh executor instances are created on every call, so calling this twice registers a
        // second set; how duplicates are handled is up to ToolRegistry.register.
        val registry = ToolRegistry.getInstance(project)

        // Interaction Tools
        registry.register(AskFollowupQuestionTool())
        registry.register(AttemptCompletionTool())
        registry.register(PlanModeResponseTool())
        // This is registered unconditionally even though ToolDefinitions ties it to the
        // run_slash_command experiment id, so any experiment gating must happen outside
        // registration.
        registry.register(RunSlashCommandTool())

        // File Operation Tools
        registry.register(ReadFileTool())
        registry.register(ListFilesTool())
        registry.register(SearchFilesTool())
        registry.register(ListCodeDefinitionNamesTool())
        registry.register(FetchInstructionsTool())
        registry.register(WriteToFileTool())
        registry.register(ReplaceInFileTool())
        registry.register(NewRuleTool())

        // Command Execution Tool
        registry.register(ExecuteCommandTool())

        // Browser Action Tool
        registry.register(BrowserActionTool())

        // MCP Tools
        registry.register(UseMcpToolTool())
        registry.register(AccessMcpResourceTool())

        // Memory Tool
        registry.register(CreateMemoryTool())

        // Task Management Tools
        registry.register(NewTaskTool())
        // SWITCH_MODE appears in no TOOL_GROUPS list, only in ALWAYS_AVAILABLE_TOOLS, so the
        // checks below never look at it.
        registry.register(SwitchModeTool())
        registry.register(UpdateTodoListTool())
    }

    /**
     * Verify that all expected tools are registered
     */
    fun verifyToolRegistration(project: Project): Boolean {
        val registry = ToolRegistry.getInstance(project)
        // getAllTools flattens the group lists and drops duplicates, so exactly the grouped tools
        // are checked.
        val allTools = ToolDefinitions.getAllTools()

        // all stops at the first unregistered tool. RUN_SUB_TASK is grouped under TASK but not
        // registered above, so this is true only if it is registered elsewhere.
        return allTools.all { tool -> registry.isRegistered(tool) }
    }

    /**
     * Get registration status for all tools
     */
    fun getRegistrationStatus(project: Project): Map<ToolName, Boolean> {
        val registry = ToolRegistry.getInstance(project)
        // The map keeps TOOL_GROUPS order, READ tools first and TASK tools last, and maps each
        // grouped tool to whether the registry currently holds it.
        return ToolDefinitions.getAllTools().associateWith { tool -> registry.isRegistered(tool) }
    }
}
