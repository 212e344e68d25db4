/*
 * Opens a PDF from a path, resolved against the context by FileUtils, and hands pdfium a read-only
 * file descriptor.
 */
package pdf.loader;

import android.content.Context;
import android.os.ParcelFileDescriptor;

import com.shockwave.pdfium.PdfDocument;
import com.shockwave.pdfium.PdfiumCore;

import java.io.File;
import java.io.IOException;

import pdfutil.FileUtils;

public class PdfFileDocumentSource implements PdfDocumentSource {

  // Path of the document
  private final String path;

  public PdfFileDocumentSource(String path) {
    this.path = path;
  }

  @Override
  public PdfDocument openDocument(Context context, PdfiumCore pdfiumCore, String password) throws IOException {
    File pdfFile = FileUtils.resolveFile(context, path);
    // The descriptor passes to newDocument and is not closed in this method. An unreadable or
    // missing file throws before pdfium is called.
    ParcelFileDescriptor pfdFullResolution = ParcelFileDescriptor.open(pdfFile, ParcelFileDescriptor.MODE_READ_ONLY);
    return pdfiumCore.newDocument(pfdFullResolution, password);
  }
}
