// Stand-in for the IntelliJ Platform's InlayModel (called members only).
package com.intellij.openapi.editor;

import java.awt.Point;
import java.util.List;

public interface InlayModel {
    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, boolean relatesToPrecedingText, boolean showAbove, int priority, T renderer);

    <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, boolean relatesToPrecedingText, T renderer);

    List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset);

    List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset);

    List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset);

    Inlay<?> getElementAt(Point point);
}
