/*
 * Stand-in for Expo's promise: a future that JavaScript's caller waits on, resolved with a value
 * or rejected with a coded error.
 */
package expo.modules.kotlin

import java.util.concurrent.CompletableFuture

class Promise : CompletableFuture<Any?>() {
  fun resolve(value: Any?) {
    complete(value)
  }

  fun reject(code: String, message: String?, cause: Throwable?) {
    completeExceptionally(CodedException(code, message, cause))
  }
}

class CodedException(val code: String, message: String?, cause: Throwable?) : Exception(message, cause)
