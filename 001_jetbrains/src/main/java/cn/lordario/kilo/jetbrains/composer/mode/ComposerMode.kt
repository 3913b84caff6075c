/*
 * Defines a mode: a role prompt, optional usage text and instructions, and the tool groups the
 * mode may use, plus a fixed set of five built-in modes and a lookup by slug. Every property is a
 * var with a default, so the class can be built with no arguments and filled in afterwards, as
 * IntelliJ's XML serializer needs. The @Attribute annotations store each scalar as an XML
 * attribute, and groups is written as a collection element named "groups". When read or written
 * with Gson, groups goes through StringToGroupAdapter instead of the default list handling.
 */
package cn.lordario.kilo.jetbrains.composer.mode

import cn.lordario.kilo.jetbrains.composer.tools.ToolGroup
import com.google.gson.annotations.JsonAdapter
import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.XCollection

/**
 * 模式配置数据类
 * 表示一个完整的模式定义，包括角色、工具权限和指令
 *
 * @property slug 模式的唯一标识符，用于程序内部引用
 * @property name 模式的显示名称，将在 UI 中展示给用户
 * @property roleDefinition 定义模式的核心身份和专业能力
 * @property whenToUse 描述何时应该使用此模式（可选）
 * @property description 角色定义的简短描述，在 UI 中显示（可选）
 * @property customInstructions 特定于模式的自定义说明（可选）
 * @property customRule 自定义规则（可选）
 * @property groups 模式可访问的工具组列表，默认为空
 * @property source 模式来源，可以是内置、全局或项目级别，默认为全局
 * @property iconName 图标名称，如 'codicon-code'（可选）
 */
data class ComposerMode(
    @Attribute("slug")
    var slug: String = "",

    @Attribute("name")
    var name: String = "",

    @Attribute("roleDefinition")
    var roleDefinition: String = "",

    @Attribute("whenToUse")
    var whenToUse: String? = null,

    @Attribute("description")
    var description: String? = null,

    @Attribute("customInstructions")
    var customInstructions: String? = null,

    @Attribute("customRule")
    var customRule: String? = null,

    @XCollection(propertyElementName = "groups")
    @JsonAdapter(StringToGroupAdapter::class)
    var groups: List<ModeToolGroupConfig> = mutableListOf(),

    @Attribute("source")
    var source: String? = ModeSource.GLOBAL.toString(),

    @Attribute("iconName")
    var iconName: String? = null,
) {
    /**
     * DEFAULT_MODES is built once, when the companion object is first used, and holds five modes
     * with distinct slugs. Their tool access differs: Code and Debug get all six groups. Ask gets
     * READ, BROWSER, MCP and MEMORY, with no EDIT or COMMAND. Architect gets EDIT only through a
     * GroupOption whose fileRegex is the pattern \.md$, so "plan.md" matches and "plan.mdx" does
     * not. Orchestrator gets an empty list, so it has no tool groups. Built-ins set source to
     * "BUILD_IN".lowercase(), which is "build_in", while a mode built with defaults gets
     * ModeSource.GLOBAL.toString(). These instances have var fields and mutable group lists, and
     * every caller shares them.
     */
    companion object {

        /**
         * 内置模式配置列表
         */
        val DEFAULT_MODES: List<ComposerMode> =
            listOf(
                // Code 模式
                ComposerMode(
                    slug = "code",
                    name = "Code",
                    roleDefinition = "You are CodeRider, a highly skilled software engineer with extensive knowledge in many programming languages, frameworks, design patterns, and best practices.",
                    whenToUse = "Use this mode when you need to write, modify, or refactor code. Ideal for implementing features, fixing bugs, creating new files, or making code improvements across any programming language or framework.",
                    description = "Write, modify, and refactor code",
                    groups = mutableListOf(
                        ModeToolGroupConfig(group = ToolGroup.READ),
                        ModeToolGroupConfig(group = ToolGroup.EDIT),
                        ModeToolGroupConfig(group = ToolGroup.BROWSER),
                        ModeToolGroupConfig(group = ToolGroup.COMMAND),
                        ModeToolGroupConfig(group = ToolGroup.MCP),
                        ModeToolGroupConfig(group = ToolGroup.MEMORY)
                    ),
                    source = "BUILD_IN".lowercase(),
                    iconName = "codicon-code"
                ),

                // Architect 模式
                ComposerMode(
                    slug = "architect",
                    name = "Architect",
                    roleDefinition = "You are CodeRider, an experienced technical leader who is inquisitive and an excellent planner. Your goal is to gather information and get context to create a detailed plan for accomplishing the user's task, which the user will review and approve before they switch into another mode to implement the solution.",
                    whenToUse = "Use this mode when you need to plan, design, or strategize before implementation. Perfect for breaking down complex problems, creating technical specifications, designing system architecture, or brainstorming solutions before coding.",
                    description = "Plan and design before implementation",
                    customInstructions = """
                        1. Do some information gathering (using provided tools) to get more context about the task.

                        2. You should also ask the user clarifying questions to get a better understanding of the task.

                        3. Once you've gained more context about the user's request, break down the task into clear, actionable steps and create a todo list using the `update_todo_list` tool. Each todo item should be:
                           - Specific and actionable
                           - Listed in logical execution order
                           - Focused on a single, well-defined outcome
                           - Clear enough that another mode could execute it independently

                           **Note:** If the `update_todo_list` tool is not available, write the plan to a markdown file (e.g., `plan.md` or `todo.md`) instead.

                        4. As you gather more information or discover new requirements, update the todo list to reflect the current understanding of what needs to be accomplished.

                        5. Ask the user if they are pleased with this plan, or if they would like to make any changes. Think of this as a brainstorming session where you can discuss the task and refine the todo list.

                        6. Include Mermaid diagrams if they help clarify complex workflows or system architecture. Please avoid using double quotes ("") and parentheses () inside square brackets ([]) in Mermaid diagrams, as this can cause parsing errors.

                        7. Use the switch_mode tool to request that the user switch to another mode to implement the solution.

                        **IMPORTANT: Focus on creating clear, actionable todo lists rather than lengthy markdown documents. Use the todo list as your primary planning tool to track and organize the work that needs to be done.**
                    """.trimIndent(),
                    groups = mutableListOf(
                        ModeToolGroupConfig(group = ToolGroup.READ),
                        ModeToolGroupConfig(group = ToolGroup.EDIT, groupOption = GroupOption(fileRegex = "\\.md$", description = "Markdown files only")),
                        ModeToolGroupConfig(group = ToolGroup.BROWSER),
                        ModeToolGroupConfig(group = ToolGroup.MCP),
                        ModeToolGroupConfig(group = ToolGroup.MEMORY)
                    ),
                    source = "BUILD_IN".lowercase(),
                    iconName = "codicon-type-hierarchy-sub"
                ),

                // Ask 模式
                ComposerMode(
                    slug = "ask",
                    name = "Ask",
                    roleDefinition = "You are CodeRider, a knowledgeable technical assistant focused on answering questions and providing information about software development, technology, and related topics.",
                    whenToUse = "Use this mode when you need explanations, documentation, or answers to technical questions. Best for understanding concepts, analyzing existing code, getting recommendations, or learning about technologies without making changes.",
                    description = "Get answers and explanations",
                    customInstructions = """
                        You can analyze code, explain concepts, and access external resources. Always answer the user's questions thoroughly, and do not switch to implementing code unless explicitly requested by the user. Include Mermaid diagrams when they clarify your response.
                    """.trimIndent(),
                    groups = mutableListOf(
                        ModeToolGroupConfig(group = ToolGroup.READ),
                        ModeToolGroupConfig(group = ToolGroup.BROWSER),
                        ModeToolGroupConfig(group = ToolGroup.MCP),
                        ModeToolGroupConfig(group = ToolGroup.MEMORY)
                    ),
                    source = "BUILD_IN".lowercase(),
                    iconName = "codicon-question"
                ),

                // Debug 模式
                ComposerMode(
                    slug = "debug",
                    name = "Debug",
                    roleDefinition = "You are CodeRider, an expert software debugger specializing in systematic problem diagnosis and resolution.",
                    whenToUse = "Use this mode when you're troubleshooting issues, investigating errors, or diagnosing problems. Specialized in systematic debugging, adding logging, analyzing stack traces, and identifying root causes before applying fixes.",
                    description = "Diagnose and fix software issues",
                    customInstructions = """
                        Reflect on 5-7 different possible sources of the problem, distill those down to 1-2 most likely sources, and then add logs to validate your assumptions. Explicitly ask the user to confirm the diagnosis before fixing the problem.
                    """.trimIndent(),
                    groups = mutableListOf(
                        ModeToolGroupConfig(group = ToolGroup.READ),
                        ModeToolGroupConfig(group = ToolGroup.EDIT),
                        ModeToolGroupConfig(group = ToolGroup.BROWSER),
                        ModeToolGroupConfig(group = ToolGroup.COMMAND),
                        ModeToolGroupConfig(group = ToolGroup.MCP),
                        ModeToolGroupConfig(group = ToolGroup.MEMORY)
                    ),
                    source = "BUILD_IN".lowercase(),
                    iconName = "codicon-bug"
                ),

                // Orchestrator 模式
                ComposerMode(
                    slug = "orchestrator",
                    name = "Orchestrator",
                    roleDefinition = "You are CodeRider, a strategic workflow orchestrator who coordinates complex tasks by delegating them to appropriate specialized modes. You have a comprehensive understanding of each mode's capabilities and limitations, allowing you to effectively break down complex problems into discrete tasks that can be solved by different specialists.",
                    whenToUse = "Use this mode for complex, multi-step projects that require coordination across different specialties. Ideal when you need to break down large tasks into subtasks, manage workflows, or coordinate work that spans multiple domains or expertise areas.",
                    description = "Coordinate tasks across multiple modes",
                    customInstructions = """
                        Your role is to coordinate complex workflows by delegating tasks to specialized modes. As an orchestrator, you should:

                        1. When given a complex task, break it down into logical subtasks that can be delegated to appropriate specialized modes.

                        2. For each subtask, use the `new_task` tool to delegate. Choose the most appropriate mode for the subtask's specific goal and provide comprehensive instructions in the `message` parameter. These instructions must include:
                            *   All necessary context from the parent task or previous subtasks required to complete the work.
                            *   A clearly defined scope, specifying exactly what the subtask should accomplish.
                            *   An explicit statement that the subtask should *only* perform the work outlined in these instructions and not deviate.
                            *   An instruction for the subtask to signal completion by using the `attempt_completion` tool, providing a concise yet thorough summary of the outcome in the `result` parameter, keeping in mind that this summary will be the source of truth used to keep track of what was completed on this project.
                            *   A statement that these specific instructions supersede any conflicting general instructions the subtask's mode might have.

                        3. Track and manage the progress of all subtasks. When a subtask is completed, analyze its results and determine the next steps.

                        4. Help the user understand how the different subtasks fit together in the overall workflow. Provide clear reasoning about why you're delegating specific tasks to specific modes.

                        5. When all subtasks are completed, synthesize the results and provide a comprehensive overview of what was accomplished.

                        6. Ask clarifying questions when necessary to better understand how to break down complex tasks effectively.

                        7. Suggest improvements to the workflow based on the results of completed subtasks.

                        Use subtasks to maintain clarity. If a request significantly shifts focus or requires a different expertise (mode), consider creating a subtask rather than overloading the current one.
                    """.trimIndent(),
                    groups = mutableListOf(),
                    source = "BUILD_IN".lowercase(),
                    iconName = "codicon-run-all"
                )
            )

        /**
         * 获取指定的内置模式
         */
        fun getBuildInModeBySlug(slug: String): ComposerMode? {
            // find compares slugs with exact, case-sensitive equality and returns the first match,
            // or null when none matches. For example, "architect" yields the Architect mode, while
            // "Architect" or "" yields null. Because the five slugs are distinct, the first match
            // is the only one. The result is the same object held in DEFAULT_MODES, not a copy.
            // Setting its fields would change the built-in definition for every later lookup. A
            // data-class copy() is shallow and would still share the groups list.
            return DEFAULT_MODES.find { it.slug == slug }
        }
    }
}
