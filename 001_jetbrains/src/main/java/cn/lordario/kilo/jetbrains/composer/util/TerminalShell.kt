/*
 * Returns "powershell" when os.name starts with "windows", ignoring case, otherwise "bash".
 */
package cn.lordario.kilo.jetbrains.composer.util

fun detectUserShell(): String {
    val os = System.getProperty("os.name").lowercase()
    return if (os.startsWith("windows")) {
        "powershell"
    } else {
        "bash"
    }
}
