package cn.lordario.kilo.jetbrains.factories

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
            CefApp.getInstance().apply {
                registerSchemeHandlerFactory("http", "kilo-coderider", CustomSchemeHandlerFactory())
            }
            registered = true
        }
    }
}
