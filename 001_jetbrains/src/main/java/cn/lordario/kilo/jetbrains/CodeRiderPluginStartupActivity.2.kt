package cn.lordario.kilo.jetbrains

import cn.lordario.kilo.jetbrains.common.Logger

/**
 * Package-wide logger, tagged with the startup activity's name.
 */
val logger: Logger = Logger.getInstance("CodeRiderPluginStartupActivity")
