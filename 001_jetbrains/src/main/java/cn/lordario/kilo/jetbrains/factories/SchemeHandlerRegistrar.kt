package cn.lordario.kilo.jetbrains.factories

import cn.lordario.kilo.jetbrains.constants.logger

import org.cef.CefApp

/**
 * Registers the custom scheme handler factory once.
 */
object SchemeHandlerRegistrar {
    @Volatile
    private var registered = false

    fun ensureRegistered() {
        // The volatile flag makes a finished registration visible without taking the lock.
        if (registered) return
        synchronized(this) {
            if (registered) return
            try {
                CefApp.getInstance().apply {
                    registerSchemeHandlerFactory("http", "kilo-coderider", CustomSchemeHandlerFactory())
                }
            } catch (t: Throwable) {
                // Without native CEF (UnsatisfiedLinkError) the pages stay unserved but the browsers still open.
                logger.info("Failed to register the page scheme handler: ${t.message}")
            }
            registered = true
        }
    }
}
