/*
 * Kind of change a diff file represents.
 */
package cn.lordario.kilo.jetbrains.composer.service.diff

enum class EditType {
    CREATE, MODIFY, DELETE
}
