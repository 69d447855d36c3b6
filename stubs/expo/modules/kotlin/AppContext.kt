/*
 * Stand-in for Expo's app context: it creates the modules listed in expo-module.config.json, gives
 * them the context, the activity and the permission manager, calls their functions by name as
 * JavaScript would, and routes activity results, permission answers and lifecycle events to them.
 */
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import expo.modules.interfaces.permissions.Permissions
import expo.modules.kotlin.activityresult.AppContextActivityResultContract
import expo.modules.kotlin.activityresult.AppContextActivityResultLauncher
import expo.modules.kotlin.functions.Queues
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinitionData
import java.io.Serializable
import org.json.JSONObject

class AppContext(private val activity: Activity) {
  private var nextRequestCode = 1
  private val results = HashMap<Int, (Int, Intent?) -> Unit>()
  private val answers = HashMap<Int, (Map<String, Boolean>) -> Unit>()

  val reactContext: Context?
    get() = activity.applicationContext

  val currentActivity: Activity?
    get() = activity

  val permissions = object : Permissions {
    override fun askForPermissions(listener: (Map<String, Boolean>) -> Unit, vararg permissions: String) {
      val requestCode = nextRequestCode++
      answers[requestCode] = listener
      activity.requestPermissions(arrayOf(*permissions), requestCode)
    }
  }

  val modules: Map<String, ModuleDefinitionData>

  init {
    val config = JSONObject(javaClass.getResource("/expo-module.config.json")!!.readText())
    val names = config.getJSONObject("android").getJSONArray("modules")
    modules = (0 until names.length()).associate { index ->
      val module = Class.forName(names.getString(index)).getDeclaredConstructor().newInstance() as Module
      module.appContext = this
      val definition = module.definition()
      definition.name to definition
    }
    modules.values.forEach { definition -> definition.activityContracts.forEach { it() } }
  }

  fun <I : Serializable, O> registerForActivityResult(contract: AppContextActivityResultContract<I, O>) =
    AppContextActivityResultLauncher<I, O> { input, callback ->
      val requestCode = nextRequestCode++
      results[requestCode] = { resultCode, data -> callback(contract.parseResult(input, resultCode, data)) }
      activity.startActivityForResult(contract.createIntent(activity, input), requestCode)
    }

  fun callFunction(module: String, function: String, vararg args: Any?): Promise {
    val promise = Promise()
    val component = modules.getValue(module).functions.getValue(function)
    val call = Runnable {
      try {
        component.body(args.toList(), promise)
      } catch (e: Exception) {
        promise.reject("ERR_FUNCTION_CALL", e.message, e)
      }
    }
    if (component.queue == Queues.MAIN) Handler(Looper.getMainLooper()).post(call) else call.run()
    return promise
  }

  fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
    results.remove(requestCode)?.invoke(resultCode, data)
  }

  fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
    answers.remove(requestCode)?.invoke(permissions.indices.associate { permissions[it] to (grantResults[it] == PackageManager.PERMISSION_GRANTED) })
  }

  fun onActivityEntersBackground() = modules.values.forEach { definition -> definition.backgroundListeners.forEach { it() } }

  fun onDestroy() = modules.values.forEach { definition -> definition.destroyListeners.forEach { it() } }
}
