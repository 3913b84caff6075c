/*
 * Gson model of a poster start reply. Each property maps to a snake_case JSON key through
 * SerializedName, and every property is nullable, so keys missing from the JSON leave null.
 */
package cn.lordario.kilo.jetbrains.client

import com.google.gson.annotations.SerializedName

data class PosterStartResponse(
    @SerializedName("id")
    val id: Int?,
    @SerializedName("poster_title")
    val posterTitle: String?,
    @SerializedName("poster_type")
    val posterType: String?,
    @SerializedName("version_id")
    val versionId: String?,
    @SerializedName("status")
    val status: Int?,
    @SerializedName("gitlab_user_id")
    val gitlabUserId: Int?,
    @SerializedName("gitlab_username")
    val gitlabUsername: String?,
    @SerializedName("created_at")
    val createdAt: String?,
    @SerializedName("updated_at")
    val updatedAt: String?,
    @SerializedName("poster_content")
    val posterContent: String?
)
