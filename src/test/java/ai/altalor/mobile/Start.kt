/*
 * Starts the app under Robolectric as its host would: it registers the real IntakePdfService binder
 * for bindService, launches MainActivity and prints what came up. The tests share its helpers.
 */
package ai.altalor.mobile

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.altalor.intakedocument.IntakePdfService
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.CodedException
import expo.modules.kotlin.Promise
import java.util.concurrent.ExecutionException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.*
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = startApp().get()
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    println("MainActivity running: ${!activity.isFinishing}, root component: ${wrapper.mainComponentName}, Fabric: ${(wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled}")
    println("Expo modules created: ${wrapper.appContext.modules.keys.sorted()}")
  }
}

fun startApp(): ActivityController<MainActivity> {
  val app = RuntimeEnvironment.getApplication()
  val binder = Robolectric.buildService(IntakePdfService::class.java).create().get().onBind(Intent())
  shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IntakePdfService::class.java), binder)
  return Robolectric.buildActivity(MainActivity::class.java).setup()
}

fun MainActivity.call(module: String, function: String, vararg args: Any?) =
  (reactActivityDelegate as ReactActivityDelegateWrapper).appContext.callFunction(module, function, *args)

// Runs the main looper until the promise settles, as the app's main thread would.
fun Promise.await(): Any? {
  repeat(2_000) {
    shadowOf(Looper.getMainLooper()).idle()
    if (isDone) return get()
    Thread.sleep(5)
  }
  error("The promise did not settle.")
}

fun Promise.rejection() = try {
  error("The promise resolved ${await()}.")
} catch (e: ExecutionException) {
  e.cause as CodedException
}
