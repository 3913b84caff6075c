// Stand-in for the IntelliJ Platform's editor: a document with one caret, a selection, recorded inlays
// and highlighters, and a plain JPanel as its component (nothing is painted). Selection and caret
// listeners fire when the selection or caret changes.
package com.intellij.openapi.editor.impl;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Caret;
import com.intellij.openapi.editor.CaretModel;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.EditorCustomElementRenderer;
import com.intellij.openapi.editor.EditorFactory;
import com.intellij.openapi.editor.EditorSettings;
import com.intellij.openapi.editor.Inlay;
import com.intellij.openapi.editor.InlayModel;
import com.intellij.openapi.editor.LogicalPosition;
import com.intellij.openapi.editor.ScrollType;
import com.intellij.openapi.editor.ScrollingModel;
import com.intellij.openapi.editor.SelectionModel;
import com.intellij.openapi.editor.event.CaretEvent;
import com.intellij.openapi.editor.event.CaretListener;
import com.intellij.openapi.editor.event.DocumentEvent;
import com.intellij.openapi.editor.event.DocumentListener;
import com.intellij.openapi.editor.event.EditorMouseEvent;
import com.intellij.openapi.editor.event.EditorMouseListener;
import com.intellij.openapi.editor.event.EditorMouseMotionListener;
import com.intellij.openapi.editor.event.SelectionEvent;
import com.intellij.openapi.editor.event.SelectionListener;
import com.intellij.openapi.editor.ex.EditorEx;
import com.intellij.openapi.editor.markup.MarkupModel;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.openapi.vfs.VirtualFile;

import javax.swing.JComponent;
import javax.swing.JPanel;
import java.awt.BorderLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class EditorImpl extends UserDataHolderBase implements EditorEx {
    private static final Logger LOG = Logger.getInstance(EditorImpl.class);
    private static final int LINE_HEIGHT = 16;
    private static final int CHAR_WIDTH = 8;

    private final Document document;
    private final Project project;
    private final VirtualFile virtualFile;
    private boolean viewer;
    private volatile boolean disposed;
    private final JPanel component = new JPanel(new BorderLayout());
    private final JPanel contentComponent = new JPanel();
    private final CaretImpl caret = new CaretImpl();
    private final CaretModelImpl caretModel = new CaretModelImpl();
    private final SelectionModelImpl selectionModel = new SelectionModelImpl();
    private final ScrollingModelImpl scrollingModel = new ScrollingModelImpl();
    private final InlayModelImpl inlayModel = new InlayModelImpl();
    private final MarkupModelImpl markupModel;
    private final SettingsImpl settings = new SettingsImpl();
    private final List<EditorMouseListener> mouseListeners = new CopyOnWriteArrayList<>();
    private final List<EditorMouseMotionListener> mouseMotionListeners = new CopyOnWriteArrayList<>();
    private final DocumentListener documentListener = new DocumentListener() {
        @Override
        public void documentChanged(DocumentEvent e) {
            caret.documentChanged(e);
            inlayModel.documentChanged(e);
        }
    };

    public EditorImpl(Document document, Project project, VirtualFile virtualFile, boolean viewer) {
        this.document = document;
        this.project = project;
        this.virtualFile = virtualFile;
        this.viewer = viewer;
        this.markupModel = new MarkupModelImpl(document);
        component.add(contentComponent, BorderLayout.CENTER);
        document.addDocumentListener(documentListener);
    }

    @Override public Document getDocument() { return document; }

    @Override public Project getProject() { return project; }

    @Override public VirtualFile getVirtualFile() { return virtualFile; }

    @Override public boolean isViewer() { return viewer; }

    @Override public void setViewer(boolean isViewer) { viewer = isViewer; }

    @Override public boolean isDisposed() { return disposed; }

    /** Called by EditorFactory.releaseEditor. */
    public void release() {
        disposed = true;
        document.removeDocumentListener(documentListener);
        for (Inlay<?> inlay : new ArrayList<>(inlayModel.inlays)) Disposer.dispose(inlay);
    }

    @Override public SelectionModel getSelectionModel() { return selectionModel; }

    @Override public CaretModel getCaretModel() { return caretModel; }

    @Override public ScrollingModel getScrollingModel() { return scrollingModel; }

    @Override public InlayModel getInlayModel() { return inlayModel; }

    @Override public MarkupModel getMarkupModel() { return markupModel; }

    @Override public EditorSettings getSettings() { return settings; }

    @Override public JComponent getComponent() { return component; }

    @Override public JComponent getContentComponent() { return contentComponent; }

    @Override public int getLineHeight() { return LINE_HEIGHT; }

    @Override
    public LogicalPosition offsetToLogicalPosition(int offset) {
        int clamped = Math.max(0, Math.min(offset, document.getTextLength()));
        int line = document.getLineNumber(clamped);
        return new LogicalPosition(line, clamped - document.getLineStartOffset(line));
    }

    @Override
    public int logicalPositionToOffset(LogicalPosition pos) {
        if (document.getLineCount() == 0) return 0;
        int line = Math.max(0, Math.min(pos.line, document.getLineCount() - 1));
        int start = document.getLineStartOffset(line);
        return Math.min(start + pos.column, document.getLineEndOffset(line));
    }

    @Override
    public Point logicalPositionToXY(LogicalPosition pos) {
        return new Point(pos.column * CHAR_WIDTH, pos.line * LINE_HEIGHT);
    }

    @Override
    public Point offsetToXY(int offset) {
        return logicalPositionToXY(offsetToLogicalPosition(offset));
    }

    @Override
    public LogicalPosition xyToLogicalPosition(Point p) {
        return new LogicalPosition(Math.max(0, p.y / LINE_HEIGHT), Math.max(0, p.x / CHAR_WIDTH));
    }

    @Override public void addEditorMouseListener(EditorMouseListener listener) { mouseListeners.add(listener); }

    @Override public void removeEditorMouseListener(EditorMouseListener listener) { mouseListeners.remove(listener); }

    @Override public void addEditorMouseMotionListener(EditorMouseMotionListener listener) { mouseMotionListeners.add(listener); }

    @Override public void removeEditorMouseMotionListener(EditorMouseMotionListener listener) { mouseMotionListeners.remove(listener); }

    /** Delivers a click on the inlay (pressed, released, clicked) to the editor's mouse listeners (for the launcher). */
    public void clickInlay(Inlay<?> inlay) {
        Rectangle b = inlay.getBounds();
        // The click point is the inlay's last pixel column at half its height, which its bounds
        // contain, so getElementAt finds it; bounds (16, 0, 40, 16) give (55, 8).
        int x = b.x + b.width - 1;
        int y = b.y + b.height / 2;
        // MOUSE_MOVED goes only to motion listeners; the other three ids go to mouse listeners in
        // this order.
        for (int id : new int[]{MouseEvent.MOUSE_MOVED, MouseEvent.MOUSE_PRESSED, MouseEvent.MOUSE_RELEASED, MouseEvent.MOUSE_CLICKED}) {
            MouseEvent me = new MouseEvent(contentComponent, id, System.currentTimeMillis(), 0, x, y, 1, false, MouseEvent.BUTTON1);
            EditorMouseEvent event = new EditorMouseEvent(this, me, inlay);
            if (id == MouseEvent.MOUSE_MOVED) {
                for (EditorMouseMotionListener l : mouseMotionListeners) l.mouseMoved(event);
                continue;
            }
            for (EditorMouseListener l : mouseListeners) {
                if (id == MouseEvent.MOUSE_PRESSED) l.mousePressed(event);
                else if (id == MouseEvent.MOUSE_RELEASED) l.mouseReleased(event);
                else l.mouseClicked(event);
            }
        }
    }

    /** The inlays added so far and still valid (for the launcher and tests). */
    public List<Inlay<?>> getAllInlays() {
        return new ArrayList<>(inlayModel.inlays);
    }

    @Override
    public String toString() {
        return "Editor[" + (virtualFile != null ? virtualFile.getPath() : document) + "]";
    }

    // ---- caret and selection ----

    private final class CaretImpl implements Caret {
        private int offset;
        private int selectionStart;
        private int selectionEnd;

        @Override public com.intellij.openapi.editor.Editor getEditor() { return EditorImpl.this; }

        @Override public synchronized int getOffset() { return offset; }

        @Override
        public void moveToOffset(int newOffset) {
            LogicalPosition old;
            synchronized (this) {
                old = offsetToLogicalPosition(offset);
                offset = Math.max(0, Math.min(newOffset, document.getTextLength()));
            }
            LogicalPosition now = offsetToLogicalPosition(offset);
            if (!now.equals(old)) caretModel.fire(new CaretEvent(this, old, now));
        }

        @Override public LogicalPosition getLogicalPosition() { return offsetToLogicalPosition(getOffset()); }

        @Override public void moveToLogicalPosition(LogicalPosition pos) { moveToOffset(logicalPositionToOffset(pos)); }

        @Override public synchronized int getSelectionStart() { return selectionStart == selectionEnd ? offset : selectionStart; }

        @Override public synchronized int getSelectionEnd() { return selectionStart == selectionEnd ? offset : selectionEnd; }

        @Override public synchronized boolean hasSelection() { return selectionStart != selectionEnd; }

        @Override
        public String getSelectedText() {
            int start, end;
            synchronized (this) {
                if (selectionStart == selectionEnd) return null;
                start = selectionStart;
                end = selectionEnd;
            }
            String text = document.getText();
            return text.substring(Math.min(start, text.length()), Math.min(end, text.length()));
        }

        @Override
        public void setSelection(int startOffset, int endOffset) {
            int length = document.getTextLength();
            int s = Math.max(0, Math.min(Math.min(startOffset, endOffset), length));
            int e = Math.max(0, Math.min(Math.max(startOffset, endOffset), length));
            int oldStart, oldEnd;
            synchronized (this) {
                oldStart = getSelectionStart();
                oldEnd = getSelectionEnd();
                selectionStart = s;
                selectionEnd = e;
            }
            if (offset != e) moveToOffset(e);
            if (oldStart != s || oldEnd != e) selectionModel.fire(new SelectionEvent(EditorImpl.this, oldStart, oldEnd, s, e));
        }

        @Override
        public void removeSelection() {
            int oldStart, oldEnd;
            boolean had;
            synchronized (this) {
                had = selectionStart != selectionEnd;
                oldStart = selectionStart;
                oldEnd = selectionEnd;
                selectionStart = selectionEnd = 0;
            }
            if (had) selectionModel.fire(new SelectionEvent(EditorImpl.this, oldStart, oldEnd, offset, offset));
        }

        synchronized void documentChanged(DocumentEvent e) {
            int delta = e.getNewLength() - e.getOldLength();
            int changeEnd = e.getOffset() + e.getOldLength();
            offset = shift(offset, e.getOffset(), changeEnd, delta);
            selectionStart = shift(selectionStart, e.getOffset(), changeEnd, delta);
            selectionEnd = shift(selectionEnd, e.getOffset(), changeEnd, delta);
        }
    }

    private static int shift(int pos, int changeStart, int changeEnd, int delta) {
        if (pos <= changeStart) return pos;
        if (pos >= changeEnd) return pos + delta;
        return changeStart;
    }

    private final class CaretModelImpl implements CaretModel {
        private final List<CaretListener> listeners = new CopyOnWriteArrayList<>();

        @Override public int getOffset() { return caret.getOffset(); }

        @Override public void moveToOffset(int offset) { caret.moveToOffset(offset); }

        @Override public LogicalPosition getLogicalPosition() { return caret.getLogicalPosition(); }

        @Override public void moveToLogicalPosition(LogicalPosition pos) { caret.moveToLogicalPosition(pos); }

        @Override public Caret getPrimaryCaret() { return caret; }

        @Override public Caret getCurrentCaret() { return caret; }

        /**
         * Only one caret exists here, while the platform editor can hold several carets.
         */
        @Override public List<Caret> getAllCarets() { return List.of(caret); }

        @Override public void addCaretListener(CaretListener listener) { listeners.add(listener); }

        @Override public void removeCaretListener(CaretListener listener) { listeners.remove(listener); }

        void fire(CaretEvent event) {
            List<CaretListener> all = new ArrayList<>(listeners);
            all.addAll(EditorFactory.getInstance().caretListeners());
            for (CaretListener l : all) {
                try {
                    l.caretPositionChanged(event);
                } catch (Throwable t) {
                    LOG.error("CaretListener failed", t);
                }
            }
        }
    }

    private final class SelectionModelImpl implements SelectionModel {
        private final List<SelectionListener> listeners = new CopyOnWriteArrayList<>();

        @Override public com.intellij.openapi.editor.Editor getEditor() { return EditorImpl.this; }

        @Override public int getSelectionStart() { return caret.getSelectionStart(); }

        @Override public int getSelectionEnd() { return caret.getSelectionEnd(); }

        @Override public String getSelectedText() { return caret.getSelectedText(); }

        @Override public boolean hasSelection() { return caret.hasSelection(); }

        @Override public void setSelection(int startOffset, int endOffset) { caret.setSelection(startOffset, endOffset); }

        @Override public void removeSelection() { caret.removeSelection(); }

        @Override
        public void selectLineAtCaret() {
            if (document.getLineCount() == 0) return;
            int line = caret.getLogicalPosition().line;
            int end = line + 1 < document.getLineCount() ? document.getLineStartOffset(line + 1) : document.getLineEndOffset(line);
            caret.setSelection(document.getLineStartOffset(line), end);
        }

        @Override public void addSelectionListener(SelectionListener listener) { listeners.add(listener); }

        @Override
        public void addSelectionListener(SelectionListener listener, Disposable parentDisposable) {
            listeners.add(listener);
            Disposer.register(parentDisposable, () -> listeners.remove(listener));
        }

        @Override public void removeSelectionListener(SelectionListener listener) { listeners.remove(listener); }

        void fire(SelectionEvent event) {
            List<SelectionListener> all = new ArrayList<>(listeners);
            all.addAll(EditorFactory.getInstance().selectionListeners());
            for (SelectionListener l : all) {
                try {
                    l.selectionChanged(event);
                } catch (Throwable t) {
                    LOG.error("SelectionListener failed", t);
                }
            }
        }
    }

    private final class ScrollingModelImpl implements ScrollingModel {
        /**
         * Both scroll calls do nothing here, where the platform scrolls the editor viewport.
         */
        @Override public void scrollToCaret(ScrollType scrollType) {}

        @Override public void scrollTo(LogicalPosition pos, ScrollType scrollType) {}
    }

    // ---- inlays ----

    private final class InlayModelImpl implements InlayModel {
        private final List<InlayImpl<?>> inlays = new CopyOnWriteArrayList<>();

        private <T extends EditorCustomElementRenderer> Inlay<T> add(int offset, Inlay.Placement placement, T renderer) {
            InlayImpl<T> inlay = new InlayImpl<>(offset, placement, renderer);
            inlays.add(inlay);
            return inlay;
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, T renderer) {
            return add(offset, Inlay.Placement.INLINE, renderer);
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addInlineElement(int offset, boolean relatesToPrecedingText, T renderer) {
            // relatesToPrecedingText is ignored: shift keeps an inlay before text inserted at its
            // offset, as if the flag were true, while the platform honors either value.
            return add(offset, Inlay.Placement.INLINE, renderer);
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addBlockElement(int offset, boolean relatesToPrecedingText, boolean showAbove, int priority, T renderer) {
            // relatesToPrecedingText and priority are ignored here; the platform uses priority to
            // order block inlays that share an offset.
            return add(offset, showAbove ? Inlay.Placement.ABOVE_LINE : Inlay.Placement.BELOW_LINE, renderer);
        }

        @Override
        public <T extends EditorCustomElementRenderer> Inlay<T> addAfterLineEndElement(int offset, boolean relatesToPrecedingText, T renderer) {
            return add(offset, Inlay.Placement.AFTER_LINE_END, renderer);
        }

        private List<Inlay<?>> inRange(int start, int end, boolean block, Inlay.Placement only) {
            List<Inlay<?>> result = new ArrayList<>();
            for (InlayImpl<?> inlay : inlays) {
                boolean isBlock = inlay.placement == Inlay.Placement.ABOVE_LINE || inlay.placement == Inlay.Placement.BELOW_LINE;
                if (only != null ? inlay.placement != only : isBlock != block) continue;
                if (inlay.offset >= start && inlay.offset <= end) result.add(inlay);
            }
            return result;
        }

        @Override
        public List<Inlay<?>> getInlineElementsInRange(int startOffset, int endOffset) {
            return inRange(startOffset, endOffset, false, Inlay.Placement.INLINE);
        }

        @Override
        public List<Inlay<?>> getBlockElementsInRange(int startOffset, int endOffset) {
            return inRange(startOffset, endOffset, true, null);
        }

        @Override
        public List<Inlay<?>> getAfterLineEndElementsInRange(int startOffset, int endOffset) {
            return inRange(startOffset, endOffset, false, Inlay.Placement.AFTER_LINE_END);
        }

        @Override
        public Inlay<?> getElementAt(Point point) {
            for (InlayImpl<?> inlay : inlays) {
                if (inlay.getBounds().contains(point)) return inlay;
            }
            return null;
        }

        void documentChanged(DocumentEvent e) {
            int changeEnd = e.getOffset() + e.getOldLength();
            int delta = e.getNewLength() - e.getOldLength();
            for (InlayImpl<?> inlay : inlays) inlay.offset = shift(inlay.offset, e.getOffset(), changeEnd, delta);
        }
    }

    private final class InlayImpl<T extends EditorCustomElementRenderer> extends UserDataHolderBase implements Inlay<T> {
        private final Placement placement;
        private final T renderer;
        private volatile int offset;
        private volatile boolean valid = true;

        InlayImpl(int offset, Placement placement, T renderer) {
            this.offset = offset;
            this.placement = placement;
            this.renderer = renderer;
        }

        @Override public com.intellij.openapi.editor.Editor getEditor() { return EditorImpl.this; }

        @Override public T getRenderer() { return renderer; }

        @Override public int getOffset() { return offset; }

        @Override public Placement getPlacement() { return placement; }

        @Override public boolean isValid() { return valid; }

        @Override public int getWidthInPixels() { return renderer.calcWidthInPixels(this); }

        @Override public int getHeightInPixels() { return renderer.calcHeightInPixels(this); }

        @Override
        public Rectangle getBounds() {
            Point p = offsetToXY(offset);
            return new Rectangle(p.x, p.y, getWidthInPixels(), getHeightInPixels());
        }

        /**
         * update and repaint do nothing here, while the platform recomputes the inlay's size and
         * redraws it.
         */
        @Override public void update() {}

        @Override public void repaint() {}

        @Override
        public void dispose() {
            valid = false;
            inlayModel.inlays.remove(this);
        }

        @Override
        public String toString() {
            return "Inlay[" + placement + " at " + offset + ", " + renderer.getClass().getSimpleName() + "]";
        }
    }

    // ---- settings ----

    private static final class SettingsImpl implements EditorSettings {
        private boolean lineNumbersShown = true;
        private boolean foldingOutlineShown = true;
        private boolean useSoftWraps;

        @Override public boolean isLineNumbersShown() { return lineNumbersShown; }

        @Override public void setLineNumbersShown(boolean value) { lineNumbersShown = value; }

        @Override public boolean isFoldingOutlineShown() { return foldingOutlineShown; }

        @Override public void setFoldingOutlineShown(boolean value) { foldingOutlineShown = value; }

        @Override public boolean isUseSoftWraps() { return useSoftWraps; }

        @Override public void setUseSoftWraps(boolean value) { useSoftWraps = value; }

        /**
         * These setters drop their value, whereas the platform's settings record each one.
         */
        @Override public void setLineMarkerAreaShown(boolean value) {}

        @Override public void setGutterIconsShown(boolean value) {}

        @Override public void setAdditionalLinesCount(int value) {}

        @Override public void setAdditionalColumnsCount(int value) {}

        @Override public void setCaretRowShown(boolean value) {}

        @Override public void setRightMarginShown(boolean value) {}
    }
}
