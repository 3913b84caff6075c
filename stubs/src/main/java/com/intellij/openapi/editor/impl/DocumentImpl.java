// Stand-in for the IntelliJ Platform's DocumentImpl: text in memory with line offsets and listeners.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.UserDataHolderBase;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class DocumentImpl extends UserDataHolderBase implements Document {
    private static final Logger LOG = Logger.getInstance(DocumentImpl.class);

    private String text;
    private int[] lineStarts;
    private boolean readOnly;
    private long modificationStamp;
    private final List<DocumentListener> listeners = new CopyOnWriteArrayList<>();
    private final List<Marker> markers = new CopyOnWriteArrayList<>();

    public DocumentImpl(CharSequence text) {
        this.text = normalize(text);
    }

    /** Line separators become "\n", as in the IDE's documents. */
    private static String normalize(CharSequence s) {
        String str = s.toString();
        return str.indexOf('\r') < 0 ? str : str.replace("\r\n", "\n").replace('\r', '\n');
    }

    @Override
    public synchronized String getText() {
        return text;
    }

    @Override
    public synchronized String getText(TextRange range) {
        return text.substring(range.getStartOffset(), range.getEndOffset());
    }

    @Override
    public synchronized CharSequence getCharsSequence() {
        return text;
    }

    @Override
    public synchronized CharSequence getImmutableCharSequence() {
        return text;
    }

    @Override
    public synchronized int getTextLength() {
        return text.length();
    }

    private int[] lineStarts() {
        if (lineStarts == null) {
            List<Integer> starts = new ArrayList<>();
            if (!text.isEmpty()) {
                starts.add(0);
                for (int i = 0; i < text.length(); i++) {
                    if (text.charAt(i) == '\n') starts.add(i + 1);
                }
            }
            lineStarts = starts.stream().mapToInt(Integer::intValue).toArray();
        }
        return lineStarts;
    }

    @Override
    public synchronized int getLineCount() {
        return lineStarts().length;
    }

    @Override
    public synchronized int getLineNumber(int offset) {
        if (offset < 0 || offset > text.length()) {
            throw new IndexOutOfBoundsException("Wrong offset: " + offset + "; length: " + text.length());
        }
        int[] starts = lineStarts();
        int lo = 0, hi = starts.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (starts[mid] <= offset) lo = mid;
            else hi = mid - 1;
        }
        return Math.max(lo, 0);
    }

    @Override
    public synchronized int getLineStartOffset(int line) {
        if (line == 0) return 0;
        int[] starts = lineStarts();
        if (line < 0 || line >= starts.length) throw new IndexOutOfBoundsException("Wrong line: " + line + "; lineCount: " + starts.length);
        return starts[line];
    }

    @Override
    public synchronized int getLineEndOffset(int line) {
        int[] starts = lineStarts();
        if (line == 0 && starts.length == 0) return 0;
        if (line < 0 || line >= starts.length) throw new IndexOutOfBoundsException("Wrong line: " + line + "; lineCount: " + starts.length);
        return line + 1 < starts.length ? starts[line + 1] - 1 : text.length();
    }

    @Override
    public void setText(CharSequence newText) {
        String old;
        synchronized (this) {
            old = text;
        }
        change(0, old.length(), newText);
    }

    @Override
    public void insertString(int offset, CharSequence s) {
        change(offset, offset, s);
    }

    @Override
    public void deleteString(int startOffset, int endOffset) {
        change(startOffset, endOffset, "");
    }

    @Override
    public void replaceString(int startOffset, int endOffset, CharSequence s) {
        change(startOffset, endOffset, s);
    }

    private void change(int start, int end, CharSequence replacement) {
        String newFragment = normalize(replacement);
        DocumentEvent event;
        // The platform requires document changes to run inside a write action. This stub makes no
        // such check: it checks only the read-only flag and the range before firing events.
        synchronized (this) {
            if (readOnly) throw new IllegalStateException("Document is read-only");
            if (start < 0 || end > text.length() || start > end) {
                throw new IndexOutOfBoundsException("Wrong range: (" + start + "," + end + "); length: " + text.length());
            }
            event = new DocumentEvent(this, start, text.substring(start, end), newFragment);
        }
        fire(event, true);
        synchronized (this) {
            text = text.substring(0, start) + newFragment + text.substring(end);
            lineStarts = null;
            modificationStamp++;
            for (Marker m : markers) m.changed(start, end, newFragment.length());
        }
        fire(event, false);
    }

    private void fire(DocumentEvent event, boolean before) {
        List<DocumentListener> all = new ArrayList<>(listeners);
        all.addAll(EditorFactory.getInstance().documentListeners());
        for (DocumentListener l : all) {
            try {
                if (before) l.beforeDocumentChange(event);
                else l.documentChanged(event);
            } catch (Throwable t) {
                LOG.error("DocumentListener failed", t);
            }
        }
    }


    @Override
    public synchronized boolean isWritable() {
        return !readOnly;
    }

    @Override
    public synchronized void setReadOnly(boolean isReadOnly) {
        readOnly = isReadOnly;
    }

    @Override
    public synchronized long getModificationStamp() {
        return modificationStamp;
    }

    @Override
    public RangeMarker createRangeMarker(int startOffset, int endOffset) {
        Marker marker = new Marker(startOffset, endOffset);
        markers.add(marker);
        return marker;
    }

    /** A range that moves with edits before it and becomes invalid when an edit removes all of it. */
    private final class Marker extends UserDataHolderBase implements RangeMarker {
        private int start;
        private int end;
        private boolean valid = true;
        private boolean greedyLeft;
        private boolean greedyRight;

        Marker(int start, int end) {
            this.start = start;
            this.end = end;
        }

        synchronized void changed(int cs, int ce, int newLength) {
            int delta = newLength - (ce - cs);
            if (cs == ce) {
                if (cs < start || (cs == start && !greedyLeft)) {
                    start += newLength;
                    end += newLength;
                } else if (cs < end || (cs == end && greedyRight)) {
                    end += newLength;
                }
                return;
            }
            if (ce <= start) {
                start += delta;
                end += delta;
            } else if (cs >= end) {
                return;
            } else if (cs <= start && ce >= end) {
                valid = false;
                markers.remove(this);
            } else if (cs < start) {
                start = cs + newLength;
                end += delta;
            } else if (ce > end) {
                end = cs;
            } else {
                end += delta;
            }
        }

        @Override public Document getDocument() { return DocumentImpl.this; }

        @Override public synchronized int getStartOffset() { return start; }

        @Override public synchronized int getEndOffset() { return end; }

        @Override public synchronized boolean isValid() { return valid; }

        @Override public synchronized void setGreedyToLeft(boolean greedy) { greedyLeft = greedy; }

        @Override public synchronized void setGreedyToRight(boolean greedy) { greedyRight = greedy; }

        @Override
        public synchronized void dispose() {
            valid = false;
            markers.remove(this);
        }
    }

    @Override
    public void addDocumentListener(DocumentListener listener) {
        listeners.add(listener);
    }

    @Override
    public void addDocumentListener(DocumentListener listener, Disposable parentDisposable) {
        listeners.add(listener);
        Disposer.register(parentDisposable, () -> listeners.remove(listener));
    }

    @Override
    public void removeDocumentListener(DocumentListener listener) {
        listeners.remove(listener);
    }

    @Override
    public String toString() {
        return "DocumentImpl[" + (text.length() > 40 ? text.substring(0, 40) + "..." : text) + "]";
    }
}
