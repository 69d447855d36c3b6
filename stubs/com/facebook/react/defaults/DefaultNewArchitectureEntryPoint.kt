/*
 * Stand-in for React Native's new-architecture entry point: Fabric is on, as the app's Expo
 * wrapper declares the new architecture enabled.
 */
package com.facebook.react.defaults

object DefaultNewArchitectureEntryPoint {
  val fabricEnabled: Boolean = true
}
