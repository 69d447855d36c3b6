package ai.altalor.mobile

import android.os.Build
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class MainActivityTest {
  @After
  fun restoreSdk() = ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 35)

  @Test
  fun startsWithThemeRootComponentFabricAndModules() {
    val activity = startApp()
    val wrapper = activity.reactActivityDelegate as ReactActivityDelegateWrapper
    assertEquals(R.style.AppTheme, activity.themeResId)
    assertEquals("main", wrapper.mainComponentName)
    assertTrue((wrapper.delegate as DefaultReactActivityDelegate).fabricEnabled)
    assertEquals(setOf("IntakeSpeech", "IntakeDocument"), wrapper.appContext.modules.keys)
  }

  @Test
  fun backPressOnRMovesTheTaskBack() {
    val activity = startApp()
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    activity.onBackPressed()
    assertTrue(shadowOf(activity).isTaskMovedToBack)
    assertFalse(activity.isFinishing)
  }

  @Test
  fun backPressOnRFinishesWhenTheTaskCannotMoveBack() {
    val activity = startApp()
    shadowOf(activity).setIsTaskRoot(false)
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }

  @Test
  fun backPressLaterFinishes() {
    val activity = startApp()
    activity.onBackPressed()
    assertFalse(shadowOf(activity).isTaskMovedToBack)
    assertTrue(activity.isFinishing)
  }
}
