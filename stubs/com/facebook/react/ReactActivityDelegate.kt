/*
 * Stand-in for React Native's ReactActivityDelegate: it keeps the activity and the root component
 * name and hears the activity's lifecycle; the React runtime it would start is not here.
 */
package com.facebook.react

import android.content.Intent

open class ReactActivityDelegate(val activity: ReactActivity?, open val mainComponentName: String?) {
  open fun onPause() = Unit

  open fun onDestroy() = Unit

  open fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = Unit

  open fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) = Unit
}
