/*
 * Exposes document intake to JavaScript: pick opens the system document picker and resolves the
 * picked document's page strings (a text file is one page), or null when the pick is cancelled.
 */
package com.altalor.intakedocument

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private const val BYTE_LIMIT = 65_536

class IntakeDocumentModule : Module() {
  private lateinit var picker: AppContextActivityResultLauncher<PickOptions, Uri?>

  override fun definition() = ModuleDefinition {
    Name("IntakeDocument")

    RegisterActivityContracts {
      picker = registerForActivityResult(PickContract())
    }

    AsyncFunction("pick") Coroutine { pdf: Boolean ->
      val context = requireNotNull(appContext.reactContext)
      val uri = picker.launch(PickOptions(pdf)) ?: return@Coroutine null
      if (context.contentResolver.getType(uri) == "application/pdf") readPdf(context, uri) else listOf(readText(context, uri))
    }
  }

  private suspend fun readText(context: Context, uri: Uri): String = withContext(Dispatchers.IO) {
    requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
      // One byte past the limit is enough to reject a larger file.
      val bytes = ByteArray(BYTE_LIMIT + 1)
      var size = 0
      while (size < bytes.size) {
        val read = input.read(bytes, size, bytes.size - size)
        if (read == -1) break
        size += read
      }
      require(size <= BYTE_LIMIT)
      String(bytes, 0, size, Charsets.UTF_8)
    }
  }
}

// Offers plain text, and PDF too when asked for and supported; a cancelled pick gives null.
private class PickContract : AppContextActivityResultContract<PickOptions, Uri?> {
  override fun createIntent(context: Context, input: PickOptions): Intent =
    Intent(Intent.ACTION_OPEN_DOCUMENT)
      .addCategory(Intent.CATEGORY_OPENABLE)
      .setType("*/*")
      .putExtra(Intent.EXTRA_MIME_TYPES, if (input.pdf && supportsPdf()) arrayOf("text/plain", "application/pdf") else arrayOf("text/plain"))

  override fun parseResult(input: PickOptions, resultCode: Int, intent: Intent?): Uri? =
    intent?.data.takeIf { resultCode == Activity.RESULT_OK }
}
