/*
 * Starts MainActivity through startApp, checks the theme, root component, Fabric flag and Expo
 * modules it comes up with, and then checks how a back press behaves by Android version.
 * pressBackOn writes the static Build.VERSION.SDK_INT by reflection before pressing back, so each
 * back-press test picks the branch the activity takes. restoreSdk sets it back to 35 after every
 * test, since the static field would otherwise carry into later tests.
 */
package ai.altalor.mobile

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  private val activity = startApp().get()

  private fun pressBackOn(sdk: Int) {
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    activity.onBackPressed()
  }

  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  @Test
  fun startsWithThemeRootComponentFabricAndModules() {
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals("main", wrapper.mainComponentName)
    assertTrue((wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled)
    assertEquals(setOf("IntakeSpeech", "IntakeDocument"), wrapper.appContext.modules.keys)
  }

  @Test
  fun backPressOnRMovesTheTaskBack() {
    pressBackOn(30)
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun backPressOnRFinishesWhenTheTaskCannotMoveBack() {
    // Once the activity is no longer the task root, moving the task back fails on SDK 30, so the
    // test expects the activity to finish instead.
    shadowOf(activity).setIsTaskRoot(false)
    pressBackOn(30)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backPressLaterFinishes() {
    pressBackOn(35)
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }
}
