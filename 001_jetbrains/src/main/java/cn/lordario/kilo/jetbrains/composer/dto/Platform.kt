package cn.lordario.kilo.jetbrains.composer.dto

// Define enum equivalent for Platform
enum class Platform {
    /**
     * Constant names are lowercase, so valueOf matches only these exact spellings.
     */
    aix,
    darwin,
    freebsd,
    linux,
    openbsd,
    sunos,
    win32,
    unknown
}
