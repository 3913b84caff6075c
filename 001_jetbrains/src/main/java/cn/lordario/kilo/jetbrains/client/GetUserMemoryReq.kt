/*
 * Request payload for fetching a GitLab user's memory, serialized by Gson with snake_case names.
 */
package cn.lordario.kilo.jetbrains.client

import com.google.gson.annotations.SerializedName

data class GetUserMemoryReq(
    @SerializedName("gitlab_user_id")
    val userId: Int,
    @SerializedName("memory_env")
    val platformType: String,
    @SerializedName("memory_type")
    val memoryType: String? = null
)
