/*
 * Serializable pick options holding a single pdf flag.
 */
package com.altalor.intakedocument

import java.io.Serializable

internal data class PickOptions(val pdf: Boolean) : Serializable
