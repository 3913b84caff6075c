package cn.lordario.kilo.jetbrains.common

import com.intellij.openapi.components.Service
import com.intellij.openapi.project.Project
import com.sina.weibo.agent.provider.LoggerAdapter

/**
 * The plug-in's logger. It writes through the platform logger of its category, and it is also the
 * logger type of the hosting plug-in, so it can be handed to code that expects that type. As a
 * project service (`project.service<Logger>()`) it logs under the plug-in's package name.
 */
@Service(Service.Level.PROJECT)
class Logger private constructor(private val delegate: com.intellij.openapi.diagnostic.Logger) : LoggerAdapter {

    constructor(project: Project) : this(com.intellij.openapi.diagnostic.Logger.getInstance(PLUGIN_CATEGORY))

    fun debug(message: String?) {
        delegate.debug(message)
    }

    override fun info(message: String?) {
        delegate.info(message)
    }

    fun info(message: String?, t: Throwable?) {
        delegate.info(message, t)
    }

    fun info(t: Throwable) {
        delegate.info(t.message, t)
    }

    override fun warn(message: String?) {
        delegate.warn(message)
    }

    fun warn(message: String?, t: Throwable?) {
        delegate.warn(message, t)
    }

    fun warn(t: Throwable) {
        delegate.warn(t.message, t)
    }

    fun error(message: String?) {
        delegate.error(message)
    }

    fun error(message: String?, t: Throwable?) {
        delegate.error(message, t)
    }

    fun error(t: Throwable) {
        delegate.error(t.message, t)
    }

    companion object {
        private const val PLUGIN_CATEGORY = "cn.lordario.kilo.jetbrains"

        fun getInstance(category: String): Logger =
            Logger(com.intellij.openapi.diagnostic.Logger.getInstance(category))

        fun getInstance(clazz: Class<*>): Logger =
            Logger(com.intellij.openapi.diagnostic.Logger.getInstance(clazz))
    }
}

val logger: Logger = Logger.getInstance("CodeRider")
