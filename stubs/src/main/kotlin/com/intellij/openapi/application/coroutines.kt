// Stand-in for the IntelliJ Platform's Kotlin application helpers (called members only).
package com.intellij.openapi.application

import com.intellij.openapi.application.impl.ApplicationImpl
import com.intellij.openapi.project.Project
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.Dispatchers
import kotlin.coroutines.CoroutineContext

private object EdtDispatcher : CoroutineDispatcher() {
    override fun isDispatchNeeded(context: CoroutineContext): Boolean =
        !ApplicationImpl.getInstance().isDispatchThread

    override fun dispatch(context: CoroutineContext, block: Runnable) {
        ApplicationImpl.getInstance().dispatchToEdt(block)
    }

    override fun toString(): String = "Dispatchers.EDT"
}

/** Runs on the stand-in's single event thread. */
@Suppress("UnusedReceiverParameter")
val Dispatchers.EDT: CoroutineContext
    get() = EdtDispatcher

fun invokeLater(runnable: () -> Unit) {
    ApplicationManager.getApplication().invokeLater(runnable)
}

suspend fun <T> readAction(action: () -> T): T = action()

fun <T> runReadAction(action: () -> T): T = action()

fun <T> runWriteAction(action: () -> T): T = action()

/** A condition a constrained read action waits for; the stand-in's PSI is always committed. */
interface ReadConstraint {
    companion object {
        @Suppress("UNUSED_PARAMETER")
        fun withDocumentsCommitted(project: Project): ReadConstraint =
            object : ReadConstraint {}
    }
}

suspend fun <T> constrainedReadAction(vararg constraints: ReadConstraint, action: () -> T): T = action()
