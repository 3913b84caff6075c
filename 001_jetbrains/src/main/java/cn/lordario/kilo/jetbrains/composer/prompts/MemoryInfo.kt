/*
 * Holds one stored memory entry, which the IntelliJ XML serializer maps to a user_memory tag with
 * attribute values, and renders it as a memory block for prompts. Entries built from a parameter
 * map take category, content and tags, and keep chat and loom at true.
 */
package cn.lordario.kilo.jetbrains.composer.prompts

import com.intellij.util.xmlb.annotations.Attribute
import com.intellij.util.xmlb.annotations.Tag

@Tag("user_memory")
data class MemoryInfo(
    @Attribute("category") var category: String = "",
    @Attribute("content") var content: String = "",
    @Attribute("tags") var tags: String = "",
    @Attribute("chat") var chat: Boolean = true,
    @Attribute("loom") var loom: Boolean = true
) : Comparable<MemoryInfo> {

    constructor(map: Map<String, String>) : this(
        map["category"] ?: throw IllegalArgumentException("category is required"),
        map["content"] ?: throw IllegalArgumentException("content is required"),
        map["tags"] ?: throw IllegalArgumentException("tags is required")
    )

    fun format(): String {
        return """
             <memory>
                <category> ${category}</category>
                <content>
                ${content} 
                </content>
                <tags> ${tags}</tags>
             </memory>
         """.trimIndent()
    }

    /**
     * Orders by content length alone, so contents of 5 and 12 characters compare as -7, and equal
     * lengths compare as 0 even when the texts differ.
     */
    override fun compareTo(other: MemoryInfo): Int {
        return this.content.length - other.content.length
    }
}
