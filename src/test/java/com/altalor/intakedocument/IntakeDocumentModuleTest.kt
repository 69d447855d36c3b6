/*
 * Drives the IntakeDocument module's pick function end to end under Robolectric. The pick helper
 * calls the function and answers the document picker it starts with a content URI that the Files
 * provider serves. It then returns the promise for the test to await or inspect. The temp-file
 * helpers build plain files and real PDFs with PDFBox, and ShadowPdfProcessor reads those PDFs
 * back as text. The last test reaches IntakePdfService's private collect by reflection to check
 * its limits directly.
 */
package com.altalor.intakedocument

import ai.altalor.mobile.*
import android.app.Activity
import android.content.ContentProvider
import android.content.ContentValues
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.os.ParcelFileDescriptor
import java.io.File
import java.lang.reflect.InvocationTargetException
import org.apache.pdfbox.pdmodel.*
import org.apache.pdfbox.pdmodel.font.*
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

// Serves files by path, a .pdf one as application/pdf, as a picked document's provider would.
class Files : ContentProvider() {
  override fun onCreate() = true
  override fun getType(uri: Uri) = if (uri.path!!.endsWith(".pdf")) "application/pdf" else "text/plain"
  override fun openFile(uri: Uri, mode: String): ParcelFileDescriptor = ParcelFileDescriptor.open(File(uri.path!!), ParcelFileDescriptor.MODE_READ_ONLY)
  override fun query(uri: Uri, columns: Array<String>?, where: String?, args: Array<String>?, order: String?) = null
  override fun insert(uri: Uri, values: ContentValues?) = null
  override fun update(uri: Uri, values: ContentValues?, where: String?, args: Array<String>?) = 0
  override fun delete(uri: Uri, where: String?, args: Array<String>?) = 0
}

@RunWith(RobolectricTestRunner::class)
class IntakeDocumentModuleTest {
  private val activity = startApp().get()

  // Calls pick and answers the picker with the file, or cancels it when there is none.
  private fun pick(pdf: Boolean, file: File?): expo.modules.kotlin.Promise {
    Robolectric.setupContentProvider(Files::class.java, "files")
    val promise = activity.call("IntakeDocument", "pick", pdf)
    // Idling the main looper lets the call run far enough to start the picker, which the next line
    // reads back.
    shadowOf(Looper.getMainLooper()).idle()
    val picker = shadowOf(activity).nextStartedActivityForResult.intent
    assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.action)
    // A PDF pick offers application/pdf as well as text/plain, while a text pick offers text/plain
    // only.
    assertEquals(if (pdf) listOf("text/plain", "application/pdf") else listOf("text/plain"), picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES)!!.toList())
    // The temp file's path is absolute and starts with a slash, so it becomes the URI path that
    // Files.openFile opens directly.
    val result = file?.let { Intent().setData(Uri.parse("content://files${it.path}")) }
    shadowOf(activity).receiveResult(picker, if (file == null) Activity.RESULT_CANCELED else Activity.RESULT_OK, result)
    return promise
  }

  private fun file(name: String, bytes: ByteArray) = File.createTempFile("intake", name).apply { writeBytes(bytes) }

  private fun pdf(pages: Int) = File.createTempFile("intake", ".pdf").apply {
    PDDocument().use { document ->
      for (number in 1..pages) PDPageContentStream(document, PDPage().also(document::addPage)).use {
        it.beginText()
        it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
        it.showText("Page $number")
        it.endText()
      }
      document.save(this)
    }
  }

  @Test
  fun pickReadsATextFileAndResolvesNullWhenCancelled() {
    assertEquals(listOf("héllo\nworld"), pick(false, file(".txt", "héllo\nworld".toByteArray())).await())
    assertNull(pick(false, null).await())
  }

  @Test
  fun pickRejectsATextFileOverTheLimit() {
    // Exactly 65,536 bytes is accepted, but one more byte is refused with "Failed requirement.",
    // Kotlin's default message for a failed require.
    pick(false, file(".txt", ByteArray(65_536) { 'a'.code.toByte() })).await()
    assertEquals("Failed requirement.", pick(false, file(".txt", ByteArray(65_537))).rejection().message)
  }

  @Test
  fun pickResolvesEachPageOfAPdf() {
    assertEquals(listOf("Page 1", "Page 2"), pick(true, pdf(2)).await())
  }

  @Test
  fun pickRejectsWhatIsNotAReadablePdf() {
    // An 11-page PDF fails with the module's own message rather than a requirement message.
    assertEquals("PDF preview failed.", pick(true, pdf(11)).rejection().message)
    // The cases are a truncated header, a file that is not a PDF, and a header padded to 5 +
    // 2,097,152 = 2,097,157 bytes, just past 2 MiB; each fails a require check.
    for (bytes in listOf("%PDF-1".toByteArray(), "not a PDF file".toByteArray(), "%PDF-".toByteArray() + ByteArray(2 * 1024 * 1024))) {
      assertEquals("Failed requirement.", pick(true, file(".pdf", bytes)).rejection().message)
    }
  }

  /**
   * Calls the private collect with a page count and a lambda that gives each page's lines by
   * index; anything collect throws arrives wrapped in InvocationTargetException.
   */
  private fun collect(vararg pages: List<String>) = IntakePdfService::class.java.getDeclaredMethod("collect", Int::class.java, Function1::class.java)
    .apply { isAccessible = true }.invoke(IntakePdfService(), pages.size, { index: Int -> pages[index] })

  @Test
  fun collectJoinsLinesWithinItsLimits() {
    assertEquals(listOf("a\nb", ""), collect(listOf("a", "b"), listOf()))
    // Counted in UTF-8, 9,362 lines of "héllo" at 6 bytes each, plus 9,361 newlines, come to
    // 65,533 bytes and pass. 9,363 lines come to 65,540 bytes and throw below.
    collect(List(9_362) { "héllo" })
    // Each case throws: no pages, a first page of 10,001 empty lines, one 65,537-character line,
    // and 9,363 "héllo" lines.
    for (pages in listOf(arrayOf(), arrayOf(List(10_001) { "" }, List(10_000) { "" }), arrayOf(listOf("x".repeat(65_537))), arrayOf(List(9_363) { "héllo" }))) {
      assertThrows(InvocationTargetException::class.java) { collect(*pages) }
    }
  }
}
