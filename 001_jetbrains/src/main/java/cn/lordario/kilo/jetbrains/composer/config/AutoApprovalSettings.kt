/*
 * Models auto-approval configuration as a record whose four top-level fields can be reassigned,
 * while the per-action flags in the nested Actions record are read-only, so changing one flag
 * means replacing the whole Actions value.
 */
package cn.lordario.kilo.jetbrains.composer.config

/** Settings data class for auto-approval configuration. */
data class AutoApprovalSettings(
    var enabled: Boolean,
    var actions: Actions,
    var maxRequests: Int,
    var enableNotifications: Boolean
) {
    /** Actions that can be auto-approved. */
    data class Actions(
        val readFiles: Boolean,
        val editFiles: Boolean,
        val executeCommands: Boolean,
        val useBrowser: Boolean,
        val useMcp: Boolean,
    )

    /**
     * DEFAULT is a single shared instance with var fields, so assigning to its properties changes
     * it for every holder; call copy() first to get a separate object.
     */
    companion object {
        /** Default settings with auto-approval disabled. */
        val DEFAULT = AutoApprovalSettings(
            enabled = false,
            actions = Actions(
                readFiles = false,
                editFiles = false,
                executeCommands = false,
                useBrowser = false,
                useMcp = false,
            ),
            maxRequests = 20,
            enableNotifications = false
        )
    }
}
