/*
 * Exercises the IntakeSpeech module's authorize, listen, finish and cancel calls against
 * Robolectric's speech recognizer shadow. The listen helper turns on on-device recognition, grants
 * the microphone and gives the window focus. It then starts a capture under an id and idles the
 * looper. The hear helper feeds one recognition result to the latest recognizer. Each test then
 * drives time, the lifecycle or further calls and checks how each capture's promise settles.
 */
package com.altalor.intakedocument

import ai.altalor.mobile.*
import android.Manifest.permission.RECORD_AUDIO
import android.content.pm.PackageManager
import android.os.Bundle
import android.os.Looper
import android.speech.SpeechRecognizer
import java.time.Duration
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.*

@RunWith(RobolectricTestRunner::class)
class IntakeSpeechModuleTest {
  private val app = startApp()
  private val activity = app.get()
  private val looper = shadowOf(Looper.getMainLooper())

  private fun call(function: String, vararg args: Any?) = activity.call("IntakeSpeech", function, *args)

  private fun listen(id: String): expo.modules.kotlin.Promise {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(RECORD_AUDIO)
    Shadow.extract<ShadowViewRootImpl>(activity.window.decorView.viewRootImpl).callWindowFocusChanged(true)
    return call("listen", id).also { looper.idle() }
  }

  private fun hear(text: String) = shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer())
    .triggerOnResults(Bundle().apply { putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, arrayListOf(text)) })

  @Test
  fun authorizeAsksForTheMicrophone() {
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(false)
    assertEquals("unavailable", call("authorize").rejection().code)
    ShadowSpeechRecognizer.setIsOnDeviceRecognitionAvailable(true)
    val answer = call("authorize")
    looper.idle()
    val request = shadowOf(activity).lastRequestedPermission
    assertArrayEquals(arrayOf(RECORD_AUDIO), request.requestedPermissions)
    // The answer travels through ReactActivity, the delegate wrapper and AppContext, which looks
    // up the listener stored under this request code and resolves the promise.
    activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
    assertEquals(mapOf("status" to "granted", "granted" to true), answer.await())
  }

  @Test
  fun listenResolvesTheTopResultAndDropsLongOnes() {
    // "€" is 3 UTF-8 bytes, so 3,000 of them make 9,000 bytes. Both that and the 8,193-byte "x"
    // string resolve null, which is consistent with an 8,192-byte limit.
    for ((text, result) in listOf("hello" to "hello", "€".repeat(3_000) to null, "x".repeat(8_193) to null)) {
      val capture = listen(text)
      hear(text)
      assertEquals(result, capture.await())
    }
  }

  @Test
  fun listenRejectsWhileACaptureRunsOrWithoutPermission() {
    listen("a")
    assertEquals("unavailable", call("listen", "b").rejection().code)
    // Cancel is awaited so that capture "a" is gone and the next rejection comes from the denied
    // permission alone.
    call("cancel", "a").await()
    shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(RECORD_AUDIO)
    assertEquals("unavailable", call("listen", "b").rejection().code)
  }

  @Test
  fun finishWaitsFourSecondsOnceAndCancelResolvesNull() {
    val capture = listen("a")
    call("finish", "a").await()
    // The second finish comes 3 s after the first and does not restart the wait; one more second,
    // 4 s after the first, settles the capture with null.
    looper.idleFor(Duration.ofSeconds(3))
    call("finish", "a").await()
    looper.idleFor(Duration.ofSeconds(1))
    assertNull(capture.await())
    val cancelled = listen("b")
    call("cancel", "b").await()
    assertNull(cancelled.await())
  }

  @Test
  fun listenFinishesAfterThirtySeconds() {
    val capture = listen("a")
    // 34 s is the 30-second limit named by the test plus the four seconds a finish waits in the
    // test above.
    looper.idleFor(Duration.ofSeconds(34))
    assertNull(capture.await())
  }

  @Test
  fun backgroundAndDestroyResolveNull() {
    val background = listen("a")
    // Pausing reaches the module through ReactActivity.onPause, the wrapper and AppContext's
    // background listeners; destroy reaches its destroy listeners the same way.
    app.pause()
    assertNull(background.await())
    val destroyed = listen("b")
    app.destroy()
    assertNull(destroyed.await())
  }
}
