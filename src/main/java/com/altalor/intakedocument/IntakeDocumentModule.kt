/*
 * Holds a file-private 65,536-byte limit declared at package level.
 */
package com.altalor.intakedocument

private const val BYTE_LIMIT = 65_536
