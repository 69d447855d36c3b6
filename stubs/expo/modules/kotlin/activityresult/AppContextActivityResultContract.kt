/*
 * Stand-in for Expo's activity-result contract and launcher: launch starts the contract's intent
 * through the app context and suspends until its result is parsed.
 */
package expo.modules.kotlin.activityresult

import android.content.Context
import android.content.Intent
import java.io.Serializable
import kotlin.coroutines.resume
import kotlinx.coroutines.*

interface AppContextActivityResultContract<I : Serializable, O> {
  fun createIntent(context: Context, input: I): Intent

  fun parseResult(input: I, resultCode: Int, intent: Intent?): O
}

class AppContextActivityResultLauncher<I : Serializable, O>(private val start: (I, (O) -> Unit) -> Unit) {
  suspend fun launch(input: I): O = withContext(Dispatchers.Main) { suspendCancellableCoroutine { start(input, it::resume) } }
}
