/*
 * Holds a mutable list of custom modes, empty unless passed in.
 */
package cn.lordario.kilo.jetbrains.composer.mode

class ComposerModes() {

    constructor(customModes: MutableList<ComposerMode>) : this() {
        this.customModes = customModes
    }

    var customModes = mutableListOf<ComposerMode>()
}
