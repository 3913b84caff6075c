// Stand-in for the IntelliJ Platform's CopyPasteManager: keeps the last contents (no system
// clipboard) and prints one line "[clipboard] <text>" for text contents.
package com.intellij.openapi.ide;

import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;

public class CopyPasteManager {
    private static final CopyPasteManager INSTANCE = new CopyPasteManager();
    private volatile Transferable contents;

    public static CopyPasteManager getInstance() {
        return INSTANCE;
    }

    public void setContents(Transferable content) {
        contents = content;
        String text = getContents(DataFlavor.stringFlavor);
        if (text != null) System.out.println("[clipboard] " + text.replace("\n", "\\n"));
    }

    public Transferable getContents() {
        return contents;
    }

    @SuppressWarnings("unchecked")
    public <T> T getContents(DataFlavor flavor) {
        Transferable t = contents;
        if (t == null || !t.isDataFlavorSupported(flavor)) return null;
        try {
            return (T) t.getTransferData(flavor);
        } catch (Exception e) {
            return null;
        }
    }
}
