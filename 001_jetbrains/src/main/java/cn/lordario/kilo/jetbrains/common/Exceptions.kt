package cn.lordario.kilo.jetbrains.common

/**
 * An error whose message is meant for the user; callers show only its message.
 */
open class CustomException(message: String? = null) : RuntimeException(message)

/**
 * The request is larger than the model's context window.
 */
class ContentLengthExceededException(message: String? = null) : CustomException(message)
