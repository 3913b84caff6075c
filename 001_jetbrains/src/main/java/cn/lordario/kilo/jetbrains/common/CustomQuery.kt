package cn.lordario.kilo.jetbrains.common

/**
 * A user-defined query of the extension configuration.
 */
class CustomQuery
