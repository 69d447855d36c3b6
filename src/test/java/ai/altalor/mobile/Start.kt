/*
 * Starts the app as its host would, under Robolectric: the host's part is to register the real
 * IntakePdfService binder for bindService and to launch MainActivity. It prints what came up. The
 * helpers below are shared by the tests.
 */
package ai.altalor.mobile

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import com.altalor.intakedocument.IntakePdfService
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import expo.modules.kotlin.AppContext
import expo.modules.kotlin.CodedException
import expo.modules.kotlin.Promise
import java.util.concurrent.ExecutionException
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun start() {
    val activity = startApp()
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    println("MainActivity running: ${!activity.isFinishing}, root component: ${wrapper.mainComponentName}, Fabric: ${(wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled}")
    println("Expo modules created: ${wrapper.appContext.modules.keys.sorted()}")
  }
}

fun startApp(): MainActivity {
  val app = RuntimeEnvironment.getApplication()
  val binder = Robolectric.buildService(IntakePdfService::class.java).create().get().onBind(Intent())
  shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, IntakePdfService::class.java), binder)
  return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}

val MainActivity.appContext: AppContext
  get() = (reactActivityDelegate as ReactActivityDelegateWrapper).appContext

// Runs the main looper until the promise settles, as the app's main thread would.
fun Promise.await(): Any? {
  repeat(2_000) {
    shadowOf(Looper.getMainLooper()).idle()
    if (isDone) return get()
    Thread.sleep(5)
  }
  error("The promise did not settle.")
}

fun Promise.rejection(): CodedException =
  try {
    await()
    error("The promise resolved.")
  } catch (e: ExecutionException) {
    e.cause as CodedException
  }
