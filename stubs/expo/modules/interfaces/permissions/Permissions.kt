/*
 * Stand-in for Expo's permission manager interface: askForPermissions hands the user's answers to
 * the listener, and the helper resolves a promise with the status of the requested permissions.
 */
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  companion object {
    fun askForPermissionsWithPermissionsManager(manager: Permissions?, promise: Promise, vararg permissions: String) {
      if (manager == null) {
        promise.reject("E_NO_PERMISSIONS", "Permissions module is null.", null)
        return
      }
      manager.askForPermissions({ answers ->
        val granted = permissions.all { answers[it] == true }
        promise.resolve(mapOf("status" to if (granted) "granted" else "denied", "granted" to granted))
      }, *permissions)
    }
  }
}
