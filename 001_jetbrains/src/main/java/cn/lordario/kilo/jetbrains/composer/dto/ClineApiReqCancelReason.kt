/*
 * Two cancel reasons; the lowercase constant names make name() return exactly these strings.
 */
package cn.lordario.kilo.jetbrains.composer.dto

enum class ClineApiReqCancelReason {
    streaming_failed,
    user_cancelled,
}
