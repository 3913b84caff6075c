package cn.lordario.kilo.jetbrains.composer

/**
 * Состояние задачи; [value] — его строковое представление.
 */
enum class TaskStatus(val value: String) {
    /**
     * Each value is the constant's name in lower case.
     */
    RUNNING("running"),
    INTERACTIVE("interactive"),
    RESUMABLE("resumable"),
    IDLE("idle"),
    NONE("none")
}
