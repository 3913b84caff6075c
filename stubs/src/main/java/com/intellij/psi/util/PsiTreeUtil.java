// Stand-in for the IntelliJ Platform's PsiTreeUtil (called members only).
package com.intellij.psi.util;

import com.intellij.psi.PsiElement;

import java.util.ArrayList;
import java.util.List;

public final class PsiTreeUtil {
    private PsiTreeUtil() {
    }

    /** The element and all its descendants that the filter accepts, in document order. */
    public static PsiElement[] collectElements(PsiElement element, PsiElementFilter filter) {
        List<PsiElement> out = new ArrayList<>();
        if (element != null) collect(element, filter, out);
        return out.toArray(new PsiElement[0]);
    }

    private static void collect(PsiElement element, PsiElementFilter filter, List<PsiElement> out) {
        if (filter.isAccepted(element)) out.add(element);
        for (PsiElement child : element.getChildren()) collect(child, filter, out);
    }
}
