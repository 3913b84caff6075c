// Stand-in for the IntelliJ Platform's DaemonCodeAnalyzerEx (called members only).
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.util.Processor;

/** No code analysis runs here, so there are no highlights to process. */
public abstract class DaemonCodeAnalyzerEx {
    public static boolean processHighlights(Document document, Project project, HighlightSeverity minSeverity,
                                            int startOffset, int endOffset, Processor<? super HighlightInfo> processor) {
        return true;
    }
}
