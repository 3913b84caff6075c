/*
 * Gson type token for decoding a JSON object into a string-keyed map.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

import com.google.gson.reflect.TypeToken

class McpServersConfigToken : TypeToken<Map<String, Any?>>()
