/*
 * Stand-in for Expo's module API: a module gets its app context and describes itself with the
 * ModuleDefinition DSL, which the app context reads to call it.
 */
package expo.modules.kotlin.modules

import expo.modules.kotlin.AppContext
import expo.modules.kotlin.Promise
import expo.modules.kotlin.functions.Queues
import kotlinx.coroutines.*

abstract class Module {
  lateinit var appContext: AppContext

  abstract fun definition(): ModuleDefinitionData
}

fun Module.ModuleDefinition(block: ModuleDefinitionData.() -> Unit) = ModuleDefinitionData(appContext).apply(block)

class AsyncFunctionComponent(val body: (List<Any?>, Promise) -> Unit) {
  var queue: Queues? = null

  fun runOnQueue(queue: Queues) = apply { this.queue = queue }
}

class ModuleDefinitionData(val appContext: AppContext) {
  var name = ""
  val functions = HashMap<String, AsyncFunctionComponent>()
  val backgroundListeners = ArrayList<() -> Unit>()
  val destroyListeners = ArrayList<() -> Unit>()
  val activityContracts = ArrayList<() -> Unit>()

  fun Name(name: String) {
    this.name = name
  }

  fun function(name: String, body: (List<Any?>, Promise) -> Unit) = AsyncFunctionComponent(body).also { functions[name] = it }

  // A Promise parameter gets the call's promise; otherwise the body's result resolves it.
  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0) -> Any?) = function(name) { args, promise ->
    if (P0::class == Promise::class) body(promise as P0) else promise.resolve(body(args[0] as P0).takeUnless { it == Unit })
  }

  inline fun <reified P0> AsyncFunction(name: String, crossinline body: (P0, Promise) -> Unit) = function(name) { args, promise -> body(args[0] as P0, promise) }

  fun AsyncFunction(name: String) = CoroutineBuilder(this, name)

  class CoroutineBuilder(val definition: ModuleDefinitionData, val name: String) {
    // Runs the body as a coroutine on the main thread; its result resolves the promise.
    inline infix fun <reified P0> Coroutine(crossinline body: suspend (P0) -> Any?) = definition.function(name) { args, promise ->
      CoroutineScope(Dispatchers.Main).launch {
        try {
          promise.resolve(body(args[0] as P0))
        } catch (e: Exception) {
          promise.reject("ERR_FUNCTION_CALL", e.message, e)
        }
      }
    }
  }

  fun OnActivityEntersBackground(body: () -> Unit) = backgroundListeners.add(body)

  fun OnDestroy(body: () -> Unit) = destroyListeners.add(body)

  fun RegisterActivityContracts(body: AppContext.() -> Unit) = activityContracts.add { appContext.body() }
}
