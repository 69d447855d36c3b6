/*
 * Robolectric shadow of android.graphics.pdf.PdfProcessor, standing in for its native PDF library:
 * the members that PdfRenderer calls read the document with Apache PDFBox, which gives the page
 * count, the page sizes and each page's text, one text content per line.
 */
package ai.altalor.mobile.shadows;

import android.graphics.pdf.LoadParams;
import android.graphics.pdf.content.PdfPageTextContent;
import android.os.ParcelFileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(className = "android.graphics.pdf.PdfProcessor", isInAndroidSdk = false, minSdk = 35)
public class ShadowPdfProcessor {
  private PDDocument document;

  /**
   * Robolectric runs this empty body in place of the real constructor's, so a processor holds
   * nothing until create loads the document.
   */
  @Implementation
  protected void __constructor__() {}

  @Implementation
  protected void create(ParcelFileDescriptor descriptor, LoadParams params) throws IOException {
    document = Loader.loadPDF(new FileInputStream(descriptor.getFileDescriptor()).readAllBytes());
  }

  @Implementation
  protected int getNumPages() {
    return document.getNumberOfPages();
  }

  @Implementation
  protected int getPageWidth(int index) {
    return (int) document.getPage(index).getMediaBox().getWidth();
  }

  @Implementation
  protected int getPageHeight(int index) {
    return (int) document.getPage(index).getMediaBox().getHeight();
  }

  @Implementation
  protected void retainPage(int index) {}

  @Implementation
  protected void releasePage(int index) {}

  @Implementation
  protected List<PdfPageTextContent> getPageTextContents(int index) throws IOException {
    PDFTextStripper stripper = new PDFTextStripper();
    stripper.setStartPage(index + 1);
    stripper.setEndPage(index + 1);
    List<PdfPageTextContent> contents = new ArrayList<>();
    for (String line : stripper.getText(document).split("\\R")) {
      if (!line.isEmpty()) contents.add(new PdfPageTextContent(line));
    }
    return contents;
  }

  @Implementation
  protected void ensurePdfDestroyed() throws IOException {
    document.close();
  }
}
