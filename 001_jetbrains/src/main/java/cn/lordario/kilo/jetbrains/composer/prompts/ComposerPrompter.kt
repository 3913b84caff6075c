package cn.lordario.kilo.jetbrains.composer.prompts

import cn.lordario.kilo.jetbrains.common.Logger

/**
 * Top-level value shared by every user in this package.
 */
val logger = Logger.getInstance("Composer Prompter Logger")
