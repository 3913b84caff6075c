// Stand-in for the IntelliJ Platform's PsiElement.elementType extension (called members only).
package com.intellij.psi.util

import com.intellij.psi.PsiElement
import com.intellij.psi.tree.IElementType

val PsiElement?.elementType: IElementType?
    get() = this?.node?.elementType
