/*
 * Wraps exported mode configurations in a mutable list, empty by default.
 */
package cn.lordario.kilo.jetbrains.composer.mode

class ExportData() {

    constructor(customModes: MutableList<ExportedModeConfig>) : this() {
        this.customModes = customModes
    }

    var customModes: MutableList<ExportedModeConfig> = mutableListOf()
}
