/*
 * Pairs a tool group with optional options. The string constructors map a name case-insensitively
 * to a ToolGroup constant and use null when none matches.
 */
package cn.lordario.kilo.jetbrains.composer.mode

import cn.lordario.kilo.jetbrains.composer.tools.ToolGroup
import com.intellij.util.xmlb.annotations.Attribute

data class ModeToolGroupConfig(
    @field:Attribute("group") var group: ToolGroup? = null,
    @field:Attribute("groupOption") var groupOption: GroupOption? = null
) {
    constructor(groupName: String) : this(
        group = try {
            // For example, "edit" is uppercased to "EDIT" before lookup, and an unknown name makes
            // valueOf throw.
            ToolGroup.valueOf(groupName.uppercase())
        } catch (_: Exception) {
            null
        },
        groupOption = null
    )

    constructor(groupName: String, options: Map<String, Any?>) : this(
        group = try {
            ToolGroup.valueOf(groupName.uppercase())
        } catch (_: Exception) {
            null
        },
        groupOption = GroupOption(options)
    )
}
