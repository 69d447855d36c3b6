/*
 * Stand-in for Expo's app context: it creates the modules listed in expo-module.config.json, calls
 * their functions by name as JavaScript would, and hands them activity results, permission answers
 * and lifecycle events.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.activityresult.*
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import java.io.Serializable
import org.json.JSONObject

class AppContext(private val activity: Activity) {
  private var nextRequestCode = 1
  private val results = HashMap<Int, (Int, Intent?) -> Unit>()
  private val answers = HashMap<Int, (IntArray) -> Unit>()

  val reactContext get() = activity.applicationContext
  val currentActivity: Activity? get() = activity

  val permissions = object : Permissions {
    override fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String) {
      answers[nextRequestCode] = { grantResults -> listener(permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) }) }
      activity.requestPermissions(arrayOf(*permissions), nextRequestCode++)
    }
  }

  /**
   * This stub builds modules by reflection from the config file at startup, whereas Expo's
   * autolinking generates the module list at build time.
   */
  val modules = JSONObject(javaClass.getResource("/expo-module.config.json")!!.readText()).getJSONObject("android").getJSONArray("modules").let { names ->
    (0 until names.length()).map { (Class.forName(names.getString(it)).getDeclaredConstructor().newInstance() as Module).also { it.appContext = this }.definition() }
  }.associateBy { it.name }

  init {
    modules.values.forEach { definition -> definition.activityContracts.forEach { it() } }
  }

  fun <I : Serializable, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
    AppContextActivityResultLauncher<I, O> { input, callback ->
      results[nextRequestCode] = { resultCode, data -> callback(contract.parseResult(input, resultCode, data)) }
      activity.startActivityForResult(contract.createIntent(activity, input), nextRequestCode++)
    }

  fun callFunction(module: String, function: String, vararg args: Any?) = Promise().also { promise ->
    val component = modules.getValue(module).functions.getValue(function)
    val call = Runnable {
      try {
        component.body(args.toList(), promise)
      } catch (e: Exception) {
        promise.reject("ERR_FUNCTION_CALL", e.message, e)
      }
    }
    // Functions not bound to MAIN run at once on the caller's thread here, unlike Expo, which runs
    // async functions on its background modules queue.
    if (component.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(call) else call.run()
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) = results.remove(requestCode)?.invoke(resultCode, data)

  fun onRequestPermissionsResult(requestCode: Int, grantResults: IntArray) = answers.remove(requestCode)?.invoke(grantResults)

  fun onActivityEntersBackground() = modules.values.forEach { definition -> definition.backgroundListeners.forEach { it() } }

  fun onDestroy() = modules.values.forEach { definition -> definition.destroyListeners.forEach { it() } }
}
