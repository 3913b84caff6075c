/*
 * Lists the four origins a mode definition can be tagged with.
 */
package cn.lordario.kilo.jetbrains.composer.mode

enum class ModeSource {
    BUILD_IN,
    GLOBAL,
    PROJECT,
    ORGANIZATION
}
