package cn.lordario.kilo.jetbrains.composer.util

/**
 * Git 提交信息数据类
 */
data class GitCommit(
    val hash: String,
    val shortHash: String,
    val subject: String,
    val author: String,
    val date: String
)
