/*
 * Holds the per-project widget map and the status accessors.
 */
@file:JvmName("CockpitWidgetFactoryKt")

package cn.lordario.kilo.jetbrains.factories

import cn.lordario.kilo.jetbrains.services.CockpitWidget
import cn.lordario.kilo.jetbrains.services.CodeRiderStatus
import cn.lordario.kilo.jetbrains.services.codeRiderStatus

import com.intellij.openapi.application.invokeLater
import com.intellij.openapi.project.Project

internal val cockpitWidgets = mutableMapOf<Project, CockpitWidget>()

/**
 * 更新代码员状态
 */
fun updateCodeRiderStatus(status: CodeRiderStatus) {
    // An equal status returns early, so widgets refresh only on a real change; after the store,
    // the refresh of every registered widget is queued onto the UI thread.
    if (codeRiderStatus == status) return
    codeRiderStatus = status
    // 刷新 Cockpit
    invokeLater {
        cockpitWidgets.values.forEach {
            it.refresh()
        }
    }
}

fun getCodeRiderStatus(): CodeRiderStatus {
    return codeRiderStatus
}
