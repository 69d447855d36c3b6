/*
 * Stand-in for Expo's permission manager: the helper asks it for permissions and resolves the
 * promise with the user's answer.
 */
package expo.modules.interfaces.permissions

import expo.modules.kotlin.Promise

interface Permissions {
  fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String)

  companion object {
    fun askForPermissionsWithPermissionsManager(manager: Permissions, promise: Promise, vararg permissions: String) =
      manager.askForPermissions({ answers ->
        val granted = permissions.all { answers[it] == true }
        promise.resolve(mapOf("status" to if (granted) "granted" else "denied", "granted" to granted))
      }, *permissions)
  }
}
