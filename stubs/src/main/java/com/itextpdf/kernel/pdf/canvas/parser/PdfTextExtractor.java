// Stand-in for iText's PdfTextExtractor (called members only), handing on to Apache PDFBox.
package com.itextpdf.kernel.pdf.canvas.parser;

import com.itextpdf.kernel.pdf.PdfPage;
import org.apache.pdfbox.text.PDFTextStripper;

import java.io.IOException;

public final class PdfTextExtractor {
    private PdfTextExtractor() {
    }

    public static String getTextFromPage(PdfPage page) throws IOException {
        PDFTextStripper stripper = new PDFTextStripper();
        stripper.setStartPage(page.getPageNumber());
        stripper.setEndPage(page.getPageNumber());
        return stripper.getText(page.getDocument());
    }
}
