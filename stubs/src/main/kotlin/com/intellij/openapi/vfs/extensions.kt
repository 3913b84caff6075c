// Stand-in for the IntelliJ Platform's Kotlin VirtualFile extensions (called members only).
package com.intellij.openapi.vfs

import com.intellij.openapi.editor.Document
import com.intellij.openapi.fileEditor.FileDocumentManager
import com.intellij.openapi.project.Project
import com.intellij.psi.PsiFile
import com.intellij.psi.PsiManager

fun VirtualFile.findDocument(): Document? = FileDocumentManager.getInstance().getDocument(this)

fun VirtualFile.findPsiFile(project: Project): PsiFile? = PsiManager.getInstance(project).findFile(this)
