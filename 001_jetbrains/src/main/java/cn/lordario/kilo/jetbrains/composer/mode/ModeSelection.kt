/*
 * Three optional text fields for a mode selection, all defaulting to null.
 */
package cn.lordario.kilo.jetbrains.composer.mode

data class ModeSelection(
    val roleDefinition: String? = null,
    val baseInstructions: String? = null,
    val description: String? = null
)
