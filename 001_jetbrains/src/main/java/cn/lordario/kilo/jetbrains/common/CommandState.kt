package cn.lordario.kilo.jetbrains.common

/**
 * What the agent's current task does to the project memory.
 */
enum class CommandState {
    none,
    createProjectMemory,
    updateProjectMemory,
}
