package cn.lordario.kilo.jetbrains.utils

import cn.lordario.kilo.jetbrains.common.Logger
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

private val logger = Logger.getInstance("CoroutineScopes")

/**
 * A failed block is logged and does not cancel the other blocks of its scope.
 */
private val loggingHandler = CoroutineExceptionHandler { _, t ->
    logger.warn("Background task failed", t)
}

private val ioScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + loggingHandler)
private val webScope = CoroutineScope(SupervisorJob() + Dispatchers.IO + loggingHandler)
private val defaultScope = CoroutineScope(SupervisorJob() + Dispatchers.Default + loggingHandler)

/**
 * File and process work off the calling thread.
 */
fun ioLaunchInScope(block: suspend CoroutineScope.() -> Unit): Job = ioScope.launch(block = block)

/**
 * Network requests off the calling thread, so a page message handler can return at once.
 */
fun webLaunchInScope(block: suspend CoroutineScope.() -> Unit): Job = webScope.launch(block = block)

/**
 * CPU work off the calling thread.
 */
fun defaultLaunchInScope(block: suspend CoroutineScope.() -> Unit): Job = defaultScope.launch(block = block)
