/*
 * Mutable record for one server, holding its name, config string, status, optional error and lists
 * of tools, resources and templates, which all default to null.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

data class McpServer(
    var name: String,
    var config: String,
    var status: String,
    var error: String? = null,
    var tools: List<McpTool>? = null,
    var resources: List<McpResource>? = null,
    var resourceTemplates: List<McpResourceTemplate>? = null,
    var disabled: Boolean,
    var source: McpScope,
    var cssDisabled:  Boolean? = false,
    var switchDisabled:  Boolean? = false,
    var url:  String? = null,
)
