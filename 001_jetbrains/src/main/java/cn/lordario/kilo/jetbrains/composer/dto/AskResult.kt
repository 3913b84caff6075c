package cn.lordario.kilo.jetbrains.composer.dto

/**
 * 回复结果
 * @property response 回复类型
 * @property text 回复文本内容
 * @property images 回复图片列表
 */
data class AskResult(
    val response: String,
    val text: String?,
    val images: List<String>?
)
