/*
 * Exposes on-device speech recognition to JavaScript and captures one utterance at a time,
 * resolving it as a single string or null. authorize checks platform support and requests the
 * microphone permission. listen stores a recognizer and its promise in the shared capture slot.
 * Timeouts, finish, cancel, listener callbacks and lifecycle events all end in complete. complete
 * empties that slot first, so whichever path arrives first settles the promise and later ones
 * return early.
 */
package com.altalor.intakedocument

import android.Manifest
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.speech.RecognitionListener
import android.speech.RecognizerIntent
import android.speech.SpeechRecognizer
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class IntakeSpeechModule : Module() {
  private val main = Handler(Looper.getMainLooper())
  private var capture: Capture? = null

  /**
   * Links the caller's id to its recognizer and pending promise; finishing records that
   * stopListening was already requested, so a repeated finish does not restart the grace timer.
   */
  private class Capture(val id: String, val recognizer: SpeechRecognizer, val promise: Promise) {
    var finishing = false
  }

  override fun definition() = ModuleDefinition {
    Name("IntakeSpeech")

    AsyncFunction("authorize") { promise: Promise ->
      val context = appContext.reactContext
      if (context == null || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context)) {
        promise.reject("unavailable", "On-device speech recognition is unavailable.", null)
      } else {
        Permissions.askForPermissionsWithPermissionsManager(appContext.permissions, promise, Manifest.permission.RECORD_AUDIO)
      }
    }.runOnQueue(Queues.MAIN)

    AsyncFunction("listen") { id: String, promise: Promise ->
      val context = appContext.reactContext
      val activity = appContext.currentActivity
      // Rejects while a capture is running, so at most one recognizer exists. It also needs API
      // 31, a focused window and RECORD_AUDIO already granted, because authorize is not called
      // from here.
      if (capture != null || context == null || activity == null || !activity.hasWindowFocus() || Build.VERSION.SDK_INT < Build.VERSION_CODES.S || !SpeechRecognizer.isOnDeviceRecognitionAvailable(context) || context.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
        promise.reject("unavailable", "On-device speech recognition is unavailable.", null)
        return@AsyncFunction
      }
      try {
        val active = Capture(id, SpeechRecognizer.createOnDeviceSpeechRecognizer(context), promise)
        // Stored before startListening so that an exception or listener callback can reach it
        // through complete.
        capture = active
        active.recognizer.setRecognitionListener(listener(active))
        active.recognizer.startListening(Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH)
          .putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM)
          .putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS, false)
          .putExtra(RecognizerIntent.EXTRA_MAX_RESULTS, 1))
        // Stop listening automatically after 30 seconds
        main.postDelayed({ finish(id) }, 30_000)
      } catch (_: Exception) {
        // Once the slot holds this capture, complete destroys the recognizer and resolves null;
        // otherwise the promise is rejected.
        val current = capture
        if (current != null && current.id == id) complete(current, null) else promise.reject("unavailable", "On-device speech recognition is unavailable.", null)
      }
    }.runOnQueue(Queues.MAIN)

    // Resolves at once; the recognized text arrives through the promise from listen.
    AsyncFunction("finish") { id: String -> finish(id) }.runOnQueue(Queues.MAIN)

    AsyncFunction("cancel") { id: String ->
      capture?.takeIf { it.id == id }?.let { complete(it, null) }
    }.runOnQueue(Queues.MAIN)

    OnActivityEntersBackground {
      // Posted to the main looper so capture is touched on the same thread as the module
      // functions.
      main.post { capture?.let { complete(it, null) } }
    }

    OnDestroy {
      main.post { capture?.let { complete(it, null) } }
    }
  }

  private fun listener(active: Capture) = object : RecognitionListener {
    override fun onResults(results: Bundle?) {
      // Takes the top hypothesis; a missing or empty list resolves null.
      complete(active, results?.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION)?.firstOrNull())
    }

    override fun onError(error: Int) {
      complete(active, null)
    }

    override fun onReadyForSpeech(params: Bundle?) = Unit

    override fun onBeginningOfSpeech() = Unit

    override fun onRmsChanged(rmsdB: Float) = Unit

    override fun onBufferReceived(buffer: ByteArray?) = Unit

    override fun onEndOfSpeech() = Unit

    override fun onPartialResults(partialResults: Bundle?) = Unit

    override fun onEvent(eventType: Int, params: Bundle?) = Unit
  }

  private fun finish(id: String) {
    // Stale or unknown ids are ignored.
    val active = capture?.takeIf { it.id == id } ?: return
    if (active.finishing) return
    active.finishing = true
    try {
      active.recognizer.stopListening()
      // Give the recognizer up to 4 seconds to deliver results before giving up
      main.postDelayed({ complete(active, null) }, 4_000)
    } catch (_: Exception) {
      complete(active, null)
    }
  }

  private fun complete(active: Capture, value: String?) {
    // The identity check makes completion happen once. For example, the 30-second timer firing
    // after onResults finds capture null and returns.
    if (capture !== active) return
    capture = null
    // Drops both the 30-second and 4-second timers, since every pending post belongs to the single
    // capture.
    main.removeCallbacksAndMessages(null)
    // The finally block resolves the promise even if destroy throws. For example, 3,000 three-byte
    // characters make 9,000 bytes, so that result becomes null.
    try {
      active.recognizer.destroy()
    } finally {
      // Results longer than 8192 characters or UTF-8 bytes are dropped
      active.promise.resolve(value?.takeIf { it.length <= 8_192 && it.toByteArray(Charsets.UTF_8).size <= 8_192 })
    }
  }
}
