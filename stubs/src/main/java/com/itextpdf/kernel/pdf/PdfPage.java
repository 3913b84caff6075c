// Stand-in for iText's PdfPage (called members only), handing on to Apache PDFBox.
package com.itextpdf.kernel.pdf;

import org.apache.pdfbox.pdmodel.PDDocument;

public class PdfPage {
    private final PDDocument document;
    private final int pageNumber;

    PdfPage(PDDocument document, int pageNumber) {
        this.document = document;
        this.pageNumber = pageNumber;
    }

    public PDDocument getDocument() {
        return document;
    }

    public int getPageNumber() {
        return pageNumber;
    }
}
