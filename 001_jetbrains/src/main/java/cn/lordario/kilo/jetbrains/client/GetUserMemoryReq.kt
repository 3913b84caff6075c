package cn.lordario.kilo.jetbrains.client

import com.google.gson.annotations.SerializedName

/**
 * memoryType may be omitted; Gson leaves out null fields by default.
 */
data class GetUserMemoryReq(
    @SerializedName("gitlab_user_id")
    val gitlabUserId: Int,
    @SerializedName("memory_env")
    val memoryEnv: String,
    @SerializedName("memory_type")
    val memoryType: String? = null
)
