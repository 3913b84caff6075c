package cn.lordario.kilo.jetbrains.composer.dto

/**
 * 助手消息内容
 * @property type 类型
 * @property name 名称
 * @property text 文本内容
 * @property toolName 工具名称
 * @property params 参数映射
 * @property partial 是否为部分内容
 * @property content 内容
 */
data class AssistantMessageContent(
    var type: String,
    var name: String? = null,
    var text: String? = null,
    var toolName: String? = null,
    var params: MutableMap<String, String>? = null,
    var partial: Boolean = true,
    var content: String? = null
) {
    /**
     * Returns null both when params is unset and when the key is absent; callers cannot tell these
     * cases apart.
     */
    fun getParam(key: String): String? {
        return params?.get(key)
    }
}
