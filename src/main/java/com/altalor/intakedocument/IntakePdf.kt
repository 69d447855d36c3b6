/*
 * Copies a PDF from a content URI into an anonymous in-memory file and checks its size and header.
 * readPdf does this on the IO dispatcher, then switches to the main thread. There extractInService
 * binds IntakePdfService, sends a duplicated descriptor through a Messenger and suspends until the
 * reply carries page strings, with a ten-second limit. Binding failures surface as IOException.
 */
package com.altalor.intakedocument

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor
import android.os.ext.SdkExtensions
import android.system.Os
import android.system.OsConstants

import java.io.IOException

import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import kotlinx.coroutines.suspendCancellableCoroutine

internal const val TEXT_LIMIT = 65_536
internal const val PAGE_LIMIT = 10
/**
 * 2 MiB is 2,097,152 bytes, and the copy loop rejects any input that would pass it.
 */
private const val PDF_LIMIT = 2 * 1024 * 1024

// Requires API 35, or API 31+ with S extension version 13.
fun supportsPdf(): Boolean =
  Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM ||
    (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && SdkExtensions.getExtensionVersion(Build.VERSION_CODES.S) >= 13)

internal suspend fun readPdf(context: Context, uri: Uri): List<String> = withContext(Dispatchers.IO) {
  require(supportsPdf())
  val descriptor = Os.memfd_create("altalor-intake-pdf", OsConstants.MFD_CLOEXEC)
  try {
    val buffer = ByteArray(8_192)
    var size = 0
    requireNotNull(context.contentResolver.openInputStream(uri)).use { input ->
      while (true) {
        val read = input.read(buffer)
        if (read == -1) break
        // A zero-length read throws, as does a total past PDF_LIMIT. For example, 2,090,000 bytes
        // plus a full 8,192-byte read gives 2,098,192 and fails.
        require(read > 0 && size + read <= PDF_LIMIT)
        var written = 0
        // Os.write may write only part of the chunk, so the loop continues from the written offset
        // until every byte is out.
        while (written < read) {
          val wrote = Os.write(descriptor, buffer, written, read - written)
          check(wrote > 0)
          written += wrote
        }
        size += read
      }
    }
    require(size >= 8)
    Os.lseek(descriptor, 0, OsConstants.SEEK_SET)
    val header = ByteArray(5)
    require(Os.read(descriptor, header, 0, header.size) == header.size && header.contentEquals("%PDF-".toByteArray(Charsets.UTF_8)))
    // The duplicate shares this file offset, so without this second rewind the service would begin
    // reading after the header.
    Os.lseek(descriptor, 0, OsConstants.SEEK_SET)
    // The service receives its own descriptor, which use closes when extraction returns. The memfd
    // itself is closed in finally.
    ParcelFileDescriptor.dup(descriptor).use { text ->
      withContext(Dispatchers.Main) { withTimeout(10_000) { extractInService(context, text) } }
    }
  } finally {
    Os.close(descriptor)
  }
}

private suspend fun extractInService(context: Context, descriptor: ParcelFileDescriptor) = suspendCancellableCoroutine<List<String>> { continuation ->
  val main = Handler(Looper.getMainLooper())
  var bound = false
  lateinit var connection: ServiceConnection
  // The bound flag makes unbindService run at most once, even when a reply, a failure callback and
  // cancellation all arrive.
  fun unbind() { if (bound) { bound = false; context.unbindService(connection) } }
  fun fail() { unbind(); if (continuation.isActive) continuation.resumeWithException(IOException("PDF preview failed.")) }
  val reply = Messenger(Handler(Looper.getMainLooper()) { message ->
    val pages = message.data.getStringArrayList("pages")
    unbind()
    // A timeout or an earlier fail may already have completed the continuation, so a late reply is
    // dropped.
    if (continuation.isActive) { if (pages == null) continuation.resumeWithException(IOException("PDF preview failed.")) else continuation.resume(pages) }
    true
  })
  connection = object : ServiceConnection {
    override fun onServiceConnected(name: ComponentName, binder: IBinder) {
      if (!continuation.isActive) return
      try {
        Messenger(binder).send(Message.obtain(null, 1).apply {
          replyTo = reply
          data = Bundle().apply { putParcelable("descriptor", descriptor) }
        })
      } catch (_: Exception) { fail() }
    }
    override fun onServiceDisconnected(name: ComponentName) = fail()
    override fun onNullBinding(name: ComponentName) = fail()
    override fun onBindingDied(name: ComponentName) = fail()
  }
  // The cancellation handler can run on any thread, so unbinding is posted to the main looper,
  // where the other callbacks run.
  continuation.invokeOnCancellation { main.post { unbind() } }
  try {
    bound = context.bindService(Intent(context, IntakePdfService::class.java), connection, Context.BIND_AUTO_CREATE)
    if (!bound) fail()
  } catch (_: Exception) { fail() }
}
