/*
 * Installs a marketplace MCP item as a server entry in a JSON settings file. The invoke method
 * first picks the raw content: one method chosen from an array by the `_selectedIndex` value, a
 * plain string, or any other JSON serialized back to text. It then merges the parameter
 * definitions, substitutes the caller's values into `{{KEY}}` placeholders and parses the result
 * as a JSON object. Finally it stores that object under `mcpServers`, keyed by the item id, in the
 * project or global file. The McpHub supplies gson, the file paths, a fallback loader, change
 * notification and a debounced refresh.
 */
package cn.lordario.kilo.jetbrains.composer.mcp

import cn.lordario.kilo.jetbrains.composer.marketplace.MarketplaceItem
import cn.lordario.kilo.jetbrains.composer.marketplace.McpParameter
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.google.gson.JsonSyntaxException
import java.nio.file.Files
import java.nio.file.NoSuchFileException

/**
 * Handles parameter substitution of `{{KEY}}` placeholders in the MCP server content
 * using provided parameters and then writes to settings file.
 *
 * @param item MarketplaceItem to install
 * @param parameters Map of input parameters for {{KEY}} substitution
 * @param target "global" or "project"
 * @return the settings file path written
 */
internal class McpHubInstallMarketplaceMcp(
    private val item: MarketplaceItem,
    private val parameters: Map<String, JsonElement>?,
    private val target: String,
    private val hub: McpHub,
) {
    /**
     * Returns the path written. Throws IllegalArgumentException when the type is not mcp or
     * content is missing. Throws JsonSyntaxException when the substituted text is not a JSON
     * object or the existing file holds invalid JSON.
     */
    suspend operator fun invoke(): String {
        require(item.type.equals("mcp", ignoreCase = true)) { "Item type must be 'mcp'" }
        val content = item.content ?: throw IllegalArgumentException("MCP item missing content")

        // Resolve method content and method-level parameters
        var resolvedContent: String
        var methodParams: List<McpParameter> = emptyList()
        if (content.isJsonArray) {
            val arr = content.asJsonArray
            require(arr.size() > 0) { "MCP item content array is empty" }
            // `_selectedIndex` may be a number or a numeric string. Any other value, or a failed
            // read, gives 0. The result is clamped to the array, so with 3 methods 5 selects index
            // 2 and -1 selects 0.
            val selectedIndex = runCatching {
                parameters?.get("_selectedIndex")?.let { el ->
                    when {
                        el.isJsonPrimitive && el.asJsonPrimitive.isNumber -> el.asInt
                        el.isJsonPrimitive && el.asJsonPrimitive.isString -> el.asString.toIntOrNull() ?: 0
                        else -> 0
                    }
                } ?: 0
            }.getOrDefault(0).coerceIn(0, arr.size() - 1)
            val methodEl = arr.get(selectedIndex)
            if (!methodEl.isJsonObject) throw IllegalArgumentException("Invalid MCP method entry at index $selectedIndex")
            val methodObj = methodEl.asJsonObject
            // Entries without a name or key are skipped. If any read throws, the whole
            // method-level list becomes empty instead of failing the install.
            methodParams = runCatching {
                val list = mutableListOf<McpParameter>()
                if (methodObj.has("parameters") && methodObj.get("parameters").isJsonArray) {
                    methodObj.getAsJsonArray("parameters").forEach { p ->
                        if (p.isJsonObject) {
                            val o = p.asJsonObject
                            val name = o.get("name")?.asString ?: return@forEach
                            val key = o.get("key")?.asString ?: return@forEach
                            val placeholder = o.get("placeholder")?.takeIf { it.isJsonPrimitive }?.asString
                            val optional = o.get("optional")?.takeIf { it.isJsonPrimitive }?.asBoolean ?: false
                            list.add(
                                McpParameter(
                                    name = name,
                                    key = key,
                                    placeholder = placeholder,
                                    optional = optional
                                )
                            )
                        }
                    }
                }
                list
            }.getOrDefault(emptyList())
            resolvedContent = methodObj.get("content")?.asString
                ?: throw IllegalArgumentException("MCP method missing content")
        } else if (content.isJsonPrimitive && content.asJsonPrimitive.isString) {
            resolvedContent = content.asString
        } else {
            // Other content, such as an object, is turned back into JSON text so it goes through
            // the same substitution and parsing.
            resolvedContent = content.toString()
        }

        // Merge top-level parameters (item.parameters) with method-level parameters
        val mergedParams = LinkedHashMap<String, McpParameter>()
        item.parameters?.forEach { mp -> mergedParams[mp.key] = mp }
        // A method-level definition replaces a top-level one with the same key, so each key is
        // substituted once.
        methodParams.forEach { mp -> mergedParams[mp.key] = mp }

        // Substitute {{KEY}} placeholders using either top-level or method-level params
        if (parameters != null && mergedParams.isNotEmpty()) {
            for (p in mergedParams.values) {
                // Only keys that have a definition and a supplied value are replaced; any other
                // placeholder stays in the text.
                val v = parameters[p.key] ?: continue
                // Strings are inserted as raw text and other primitives as JSON text, so 8080
                // becomes 8080 and true becomes true. Arrays and objects are inserted as gson
                // JSON.
                val replacement = when {
                    v.isJsonPrimitive && v.asJsonPrimitive.isString -> v.asString
                    v.isJsonPrimitive -> v.asJsonPrimitive.toString()
                    else -> hub.gson.toJson(v)
                }
                resolvedContent = resolvedContent.replace("{{${p.key}}}", replacement)
            }
        }

        // `add` replaces any existing server entry with the same id.
        val serverName = item.id
        val contentObj: JsonObject = try {
            val el = JsonParser.parseString(resolvedContent)
            el.asJsonObject
        } catch (e: Exception) {
            throw JsonSyntaxException("Invalid MCP server content for '${item.name}': ${e.message}")
        }

        // Any target other than "global", compared without case, writes to the project settings
        // file.
        val targetPath = when (target.lowercase()) {
            "project" -> hub.getProjectSettingsFile()
            "global" -> hub.getSettingsFile()
            else -> hub.getProjectSettingsFile()
        }

        // Ensure parent directory exists
        Files.createDirectories(targetPath.parent)

        // Load existing file
        val root = try {
            // A read failure gives null and falls back to the hub loader. If the file holds JSON
            // that is not an object, `asJsonObject` throws, and the generic Exception branch also
            // falls back to the hub loader.
            val current = runCatching { Files.readString(targetPath, Charsets.UTF_8) }.getOrNull()
            if (current != null) {
               JsonParser.parseString(current).asJsonObject
            } else {
                hub.loadJsonOrEmpty(targetPath)
            }
        } catch (e: JsonSyntaxException) {
            val fileName = if (target.equals("project", ignoreCase = true)) ".coderider/mcp_settings.json" else hub.GLOBAL_SETTINGS_FILE_NAME
            throw JsonSyntaxException("Cannot install MCP server: The $fileName file contains invalid JSON. Please fix it before installing.")
        } catch (e: NoSuchFileException) {
            JsonObject().apply { add("mcpServers", JsonObject()) }
        } catch (e: Exception) {
            hub.loadJsonOrEmpty(targetPath)
        }

        // Creates `mcpServers` if it is absent; other top-level keys are written back as they were
        // read.
        val servers = root.getAsJsonObject("mcpServers") ?: JsonObject().also { root.add("mcpServers", it) }
        servers.add(serverName, contentObj)

        // The whole document is rewritten before the hub is notified and the refresh is scheduled.
        Files.writeString(targetPath, hub.gson.toJson(root), Charsets.UTF_8)

        hub.notifyJetBrainsFileChanged(targetPath)
        hub.refreshServersDebounced()
        return targetPath.toString()
    }
}
