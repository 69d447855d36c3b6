/*
 * Extracts text from a PDF sent to a bound service and replies with one string per page. onBind
 * starts a HandlerThread and returns the binder of a Messenger whose Handler runs on that thread.
 * A message with what 1 passes its descriptor to readPages, which opens the renderer for the API
 * level and hands pages to collect for joining and limit checks. Any failure sends a reply whose
 * bundle lacks "pages". onDestroy quits the thread.
 */
package com.altalor.intakedocument

import android.app.Service
import android.content.Intent
import android.graphics.pdf.LoadParams
import android.graphics.pdf.PdfRenderer
import android.graphics.pdf.PdfRendererPreV
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.HandlerThread
import android.os.IBinder
import android.os.Message
import android.os.Messenger
import android.os.ParcelFileDescriptor

/**
 * PDF text parsing service.
 *
 * Receives: Message(what=1, replyTo, bundle {"descriptor": ParcelFileDescriptor})
 * Replies:  Message(what=1, bundle {"pages": ArrayList<String>})
 */
internal class IntakePdfService : Service() {

    private var handlerThread: HandlerThread? = null

    override fun onBind(intent: Intent): IBinder {
        // Messages are handled one at a time on this thread, never on the main thread.
        val thread = HandlerThread("AltaLorPdf").also { it.start() }
        handlerThread = thread

        val messenger = Messenger(Handler(thread.looper) { msg ->
            when (msg.what) {
                1 -> {
                    val fd = msg.data.getParcelable<ParcelFileDescriptor>("descriptor")
                    val pages = try {
                        // use closes the descriptor whether reading succeeds or throws; a missing
                        // descriptor yields null pages.
                        fd?.use { descriptor -> readPages(descriptor) }
                    } catch (e: Exception) {
                        null
                    }
                    val reply = Message.obtain(null, 1).apply {
                        data = Bundle().apply {
                            if (pages != null) putStringArrayList("pages", ArrayList(pages))
                        }
                    }
                    try {
                        // A message without replyTo gets no reply, and failed sends are dropped
                        // silently.
                        msg.replyTo?.send(reply)
                    } catch (e: Exception) {
                    }
                    true
                }
                else -> false
            }
        })
        return messenger.binder
    }

    override fun onDestroy() {
        handlerThread?.quitSafely()
        super.onDestroy()
    }

    // ---------------------------------------------------------------------------
    // PDF text extraction
    // ---------------------------------------------------------------------------

    private fun readPages(descriptor: ParcelFileDescriptor): List<String> {
        // If supportsPdf() is false this throws, and onBind turns that into an empty reply.
        require(supportsPdf())
        // API 35 and later use PdfRenderer; earlier levels use PdfRendererPreV with default
        // LoadParams.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            PdfRenderer(descriptor).use { renderer ->
                collect(renderer.pageCount) { index ->
                    renderer.openPage(index).use { page -> page.textContents.map { it.text } }
                }
            }
        } else {
            PdfRendererPreV(descriptor, LoadParams.Builder().build()).use { renderer ->
                collect(renderer.pageCount) { index ->
                    renderer.openPage(index).use { page -> page.textContents.map { it.text } }
                }
            }
        }
    }

    // Joins each page's text lines, enforcing limits on pages, lines, line length and total UTF-8 size.
    private fun collect(count: Int, read: (Int) -> List<String>): List<String> {
        // Documents with zero pages or more than ten pages are rejected.
        require(count in 1..PAGE_LIMIT)
        var lines = 0
        var bytes = 0
        return (0 until count).map { index ->
            buildString {
                for (line in read(index)) {
                    // The line counter spans all pages, so the 20000 limit applies to the whole
                    // document.
                    require(++lines <= 20000 && line.length <= TEXT_LIMIT)
                    // Each line costs its UTF-8 size plus one for a separator, so "héllo" costs 7
                    // bytes.
                    bytes += line.toByteArray(Charsets.UTF_8).size + 1
                    require(bytes <= TEXT_LIMIT)
                    // Newlines go only between lines, so a page without text becomes an empty
                    // string.
                    if (isNotEmpty()) append('\n')
                    append(line)
                }
            }
        }
    }
}
