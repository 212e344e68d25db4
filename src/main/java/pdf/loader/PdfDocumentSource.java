/*
 * Opens a PdfDocument through PdfiumCore from some source, using the given password.
 */
package pdf.loader;

import android.content.Context;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.IOException;

public interface PdfDocumentSource {
    PdfDocument openDocument(Context context, PdfiumCore pdfiumCore, String password) throws IOException;

}
