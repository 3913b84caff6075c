package cn.lordario.kilo.jetbrains.auth

import cn.lordario.kilo.jetbrains.common.Logger

/**
 * Top-level logger, reachable outside this file, named "Login Logger".
 */
val logger = Logger.getInstance("Login Logger")
