/*
 * Holds user profile fields; each is nullable, so callers must handle any missing value.
 */
package cn.lordario.kilo.jetbrains.composer.dto

data class UserInfo(
    val displayName: String?,
    val email: String?,
    val photoURL: String?,
)
