package cn.lordario.kilo.jetbrains.composer.dto

// The Options data class
data class Options(
        val isNonInteractive: Boolean? = null,
        val metadata: Pair<String, Any>? = null
)
