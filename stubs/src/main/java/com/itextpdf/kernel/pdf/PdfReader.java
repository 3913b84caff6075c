// Stand-in for iText's PdfReader (called members only), handing on to Apache PDFBox.
package com.itextpdf.kernel.pdf;

import java.io.IOException;
import java.io.InputStream;

public class PdfReader {
    final byte[] bytes;

    public PdfReader(InputStream in) throws IOException {
        bytes = in.readAllBytes();
    }
}
