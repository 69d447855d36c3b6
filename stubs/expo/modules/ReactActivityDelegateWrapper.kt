/*
 * Stand-in for Expo's delegate wrapper: it forwards the activity's calls to the wrapped React
 * delegate and hosts the Expo app context.
 */
package expo.modules

import android.content.Intent
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import expo.modules.kotlin.AppContext

class ReactActivityDelegateWrapper(activity: ReactActivity, val isNewArchitectureEnabled: Boolean, val delegate: ReactActivityDelegate) :
  ReactActivityDelegate(activity, null) {
  val appContext = AppContext(activity)

  override val mainComponentName get() = delegate.mainComponentName

  override fun onPause() {
    delegate.onPause()
    appContext.onActivityEntersBackground()
  }

  override fun onDestroy() {
    delegate.onDestroy()
    appContext.onDestroy()
  }

  override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    delegate.onActivityResult(requestCode, resultCode, data)
    appContext.onActivityResult(requestCode, resultCode, data)
  }

  override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    delegate.onRequestPermissionsResult(requestCode, permissions, grantResults)
    appContext.onRequestPermissionsResult(requestCode, grantResults)
  }
}
