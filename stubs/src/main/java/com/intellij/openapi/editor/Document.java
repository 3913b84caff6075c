// Stand-in for the IntelliJ Platform's Document (called members only).
package com.intellij.openapi.editor;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolder;

public interface Document extends UserDataHolder {
    String getText();

    String getText(TextRange range);

    CharSequence getCharsSequence();

    CharSequence getImmutableCharSequence();

    int getTextLength();

    int getLineCount();

    int getLineNumber(int offset);

    int getLineStartOffset(int line);

    int getLineEndOffset(int line);

    void setText(CharSequence text);

    void insertString(int offset, CharSequence s);

    void deleteString(int startOffset, int endOffset);

    void replaceString(int startOffset, int endOffset, CharSequence s);

    boolean isWritable();

    void setReadOnly(boolean isReadOnly);

    long getModificationStamp();

    RangeMarker createRangeMarker(int startOffset, int endOffset);

    void addDocumentListener(DocumentListener listener);

    void addDocumentListener(DocumentListener listener, Disposable parentDisposable);

    void removeDocumentListener(DocumentListener listener);
}
