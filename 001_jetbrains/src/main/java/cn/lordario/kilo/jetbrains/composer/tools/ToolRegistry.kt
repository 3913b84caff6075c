/*
 * Holds one executor per tool name for a project and answers lookups, listings and execution
 * requests against that map. Executors enter through register or registerAll. String lookups pass
 * through ToolName.fromIdentifier before reaching the map, and execute dispatches to the executor
 * found. getAvailableTools combines the registered tools, the mode's permissions, the
 * always-available set and the settings flags into the set offered for a mode.
 */
package cn.lordario.kilo.jetbrains.composer.tools

import cn.lordario.kilo.jetbrains.composer.mode.ComposerMode
import cn.lordario.kilo.jetbrains.composer.mode.ModeProvider
import cn.lordario.kilo.jetbrains.composer.mode.isToolAllowedFromMode

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project

import java.util.concurrent.ConcurrentHashMap

import ai.grazie.utils.toLinkedSet

/**
 * 工具注册表
 * 管理所有可用的工具及其描述
 */
@Service(Service.Level.PROJECT)
class ToolRegistry(private val project: Project) {

    /**
     * Keyed by each executor's own toolName, so registering a second executor for the same name
     * replaces the first. The concurrent map allows registration and lookups from different
     * threads.
     */
    private val tools = ConcurrentHashMap<ToolName, ToolExecutor>()

    /**
     * 注册工具
     */
    fun register(tool: ToolExecutor) {
        tools[tool.toolName] = tool
    }

    /**
     * 注册多个工具
     */
    fun registerAll(vararg tools: ToolExecutor) {
        tools.forEach { register(it) }
    }

    /**
     * 获取工具描述
     */
    fun getDescription(toolName: ToolName): ToolDescription? {
        return tools[toolName]
    }

    /**
     * 获取工具执行器
     */
    fun getExecutor(toolName: ToolName): ToolExecutor? {
        return tools[toolName]
    }

    /**
     * 根据工具标识符获取执行器
     */
    fun getExecutorByIdentifier(identifier: String): ToolExecutor? {
        val toolName = ToolName.fromIdentifier(identifier) ?: return null
        return getExecutor(toolName)
    }

    /**
     * 检查工具是否已注册
     */
    fun isRegistered(toolName: ToolName): Boolean {
        return tools.containsKey(toolName)
    }

    /**
     * 获取所有已注册的工具
     */
    fun getRegisteredTools(): List<ToolName> {
        // Returns a copy, so later registrations do not change it; its order follows the map and
        // is not fixed.
        return tools.keys.toList()
    }

    /**
     * 获取指定组中已注册的工具
     */
    fun getRegisteredToolsInGroup(group: ToolGroup): List<ToolName> {
        return ToolDefinitions.getToolsInGroup(group).filter { isRegistered(it) }
    }

    /**
     * 获取所有工具标识符
     */
    fun getAllToolIdentifiers(): List<String> {
        return tools.keys.map { it.toIdentifier() }
    }

    /**
     * 获取所有工具的参数名集合
     */
    fun getAllKnownParamNames(): Set<String> {
        val names = mutableSetOf<String>()
        tools.values.forEach { executor ->
            names.addAll(executor.getRequiredParameters())
            names.addAll(executor.getOptionalParameters())
        }
        return names
    }

    /**
     * 执行工具（根据工具标识符）
     */
    suspend fun execute(identifier: String, context: ToolContext) {
        // Unknown identifiers and known but unregistered tools both end here with
        // IllegalArgumentException; failures inside the executor propagate unchanged.
        val executor = getExecutorByIdentifier(identifier)
            ?: throw IllegalArgumentException("Unknown tool: $identifier")
        executor.execute(context)
    }

    /**
     * 获取当前模式可用的工具
     */
    fun getAvailableTools(
        mode: ComposerMode,
        settings: Map<String, Any> = emptyMap()
    ): Set<ToolName> {
        // 从已注册的工具中过滤出在当前模式下允许的工具，检查出错时视为不允许
        val allowedTools = getRegisteredTools().filter { tool ->
            runCatching {
                isToolAllowedFromMode(tool.toIdentifier(), ModeProvider(mode))
            }.getOrElse { false }
        }.toLinkedSet()

        // 添加始终可用的工具
        allowedTools.addAll(ToolDefinitions.ALWAYS_AVAILABLE_TOOLS)

        // 根据设置条件性地移除工具
        if (!isSupportsComputerUse(settings)) {
            // Removals run after the always-available tools are added, so a disabled flag removes
            // these tools even if that set includes them. With empty settings, the browser tool,
            // both MCP tools and the memory tool are all removed.
            allowedTools.remove(ToolName.BROWSER_ACTION)
        }

        if (!isMcpMode(settings)) {
            allowedTools.remove(ToolName.USE_MCP_TOOL)
            allowedTools.remove(ToolName.ACCESS_MCP_RESOURCE)
        }

        if (!isMemoryEnabled(settings)) {
            allowedTools.remove(ToolName.CREATE_MEMORY)
        }

        return allowedTools
    }

    private fun isSupportsComputerUse(settings: Map<String, Any>): Boolean {
        // A missing key, or a non-Boolean value such as the string "true", counts as false.
        return settings["supportsComputerUse"] as? Boolean ?: false
    }

    private fun isMcpMode(settings: Map<String, Any>): Boolean {
        val mcpMode = settings["mcpMode"] as? String
        // Any string other than "off" enables MCP, e.g. "full"; a missing key or a non-string
        // value disables it.
        return mcpMode != null && mcpMode != "off"
    }

    private fun isMemoryEnabled(settings: Map<String, Any>): Boolean {
        return settings["memoryEnabled"] as? Boolean ?: false
    }

    companion object {
        fun getInstance(project: Project): ToolRegistry {
            return project.getService(ToolRegistry::class.java)
        }
    }
}
