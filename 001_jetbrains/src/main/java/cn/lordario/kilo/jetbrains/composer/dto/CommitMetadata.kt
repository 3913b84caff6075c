package cn.lordario.kilo.jetbrains.composer.dto

import com.google.gson.annotations.SerializedName

/** git 提交元数据 */
data class CommitMetadata(
    @SerializedName("hash") val hash: String,
    @SerializedName("author") val author: String,
    @SerializedName("committer") val committer: String,
    @SerializedName("subject") val subject: String,
    @SerializedName("message") val fullMessage: String,
    @SerializedName("author_time") val authorTime: String,
    @SerializedName("commit_time") val commitTime: String,
    @SerializedName("root") val root: String,
)
