// Stand-in for iText's PdfDocument (called members only), handing on to Apache PDFBox.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;

import java.io.Closeable;
import java.io.IOException;

public class PdfDocument implements Closeable {
    private final PDDocument document;

    public PdfDocument(PdfReader reader) throws IOException {
        document = Loader.loadPDF(reader.bytes);
    }

    public int getNumberOfPages() {
        return document.getNumberOfPages();
    }

    /** Page numbers start at 1. */
    public PdfPage getPage(int pageNumber) {
        return new PdfPage(document, pageNumber);
    }

    @Override
    public void close() throws IOException {
        document.close();
    }
}
