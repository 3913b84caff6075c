/*
 * Names the three scopes a server entry can belong to: official, project or global.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

enum class McpScope {
    official,
    project,
    global,
}
