/*
 * Converts a mode's tool group list between Gson JSON and ModeToolGroupConfig entries, acting as
 * both deserializer and serializer. Reading accepts an array whose entries are either a bare
 * string, passed straight to ModeToolGroupConfig, or a [name, options] pair whose name is resolved
 * against ToolGroup. Writing emits each resolved group as its lowercase enum name, or as a [name,
 * {fileRegex, description}] pair when an option is set.
 */
package cn.lordario.kilo.jetbrains.composer.mode

import cn.lordario.kilo.jetbrains.composer.tools.ToolGroup
import com.google.gson.JsonArray
import com.google.gson.JsonDeserializationContext
import com.google.gson.JsonDeserializer
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonSerializationContext
import com.google.gson.JsonSerializer
import java.lang.reflect.Type
import java.util.Locale

class StringToGroupAdapter : JsonDeserializer<MutableList<ModeToolGroupConfig>>, JsonSerializer<List<ModeToolGroupConfig>> {
    override fun deserialize(json: JsonElement, typeOfT: Type?, context: JsonDeserializationContext?): MutableList<ModeToolGroupConfig> {
        // A top-level object or primitive yields an empty list instead of an error.
        if (!json.isJsonArray) {
            return mutableListOf()
        }

        // Each entry is either a plain group name or a [groupName, options] pair
        return json.asJsonArray.map { elem: JsonElement ->
            if (!elem.isJsonArray) {
                return@map ModeToolGroupConfig(elem.asString)
            }

            val arrayElem = elem.asJsonArray
            // The name is uppercased with Locale.ROOT, so "mcp" resolves to ToolGroup.MCP under
            // any default locale; a null name or one matching no constant leaves enumGroup null
            // instead of throwing.
            val enumGroup = arrayElem.get(0)?.takeIf { !it.isJsonNull }?.asString?.let {
                try {
                    ToolGroup.valueOf(it.uppercase(Locale.ROOT))
                } catch (e: Exception) {
                    null
                }
            }
            val options: GroupOption? = arrayElem.takeIf { it.size() > 1 }?.get(1)?.takeIf { !it.isJsonNull }?.asJsonObject?.let { obj ->
                GroupOption(
                    obj.get("fileRegex")?.takeIf { !it.isJsonNull }?.asString,
                    obj.get("description")?.takeIf { !it.isJsonNull }?.asString
                )
            }
            // An unresolved name still yields an entry with a null group, and serialize skips such
            // entries, so they are dropped on the next write.
            return@map ModeToolGroupConfig(enumGroup, options)
        }.toMutableList()
    }

    override fun serialize(src: List<ModeToolGroupConfig>?, typeOfT: Type?, context: JsonSerializationContext?): JsonElement {
        if (src == null) return JsonArray()
        val array = JsonArray()
        src.forEach { g: ModeToolGroupConfig ->
            val name = g.group?.name?.lowercase(Locale.ROOT)
            if (name == null) return@forEach
            // Example: MCP with only a description is written as ["mcp", {"description": "..."}];
            // null option fields are omitted.
            if (g.groupOption != null) {
                val inner = JsonArray()
                inner.add(name)
                val option = g.groupOption!!
                val obj = JsonObject()
                option.fileRegex?.let { obj.addProperty("fileRegex", it) }
                option.description?.let { obj.addProperty("description", it) }
                inner.add(obj)
                array.add(inner)
            } else if (name.isNotBlank()) {
                array.add(name)
            }
        }

        return array
    }
}
