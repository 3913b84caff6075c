/*
 * Optional file regex and description for a tool group; the map constructor leaves absent or
 * non-string entries null.
 */
package cn.lordario.kilo.jetbrains.composer.mode

data class GroupOption(
    var fileRegex: String? = null,
    var description: String? = null
) {
    /**
     * 从Map构造GroupOption对象
     */
    constructor(options: Map<String, Any?>?) : this(
        fileRegex = options?.get("fileRegex") as? String,
        description = options?.get("description") as? String
    )
}
