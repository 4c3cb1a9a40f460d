/*
 * Stores and reads string and long values by key; each getter returns the given default when
 * nothing is stored.
 */
package com.cyretix.pos.platform

/** Simple persistent key-value store (Platform.prefs). */
interface KeyValue {
    fun getString(key: String, def: String = ""): String
    fun getLong(key: String, def: Long): Long
    fun putString(key: String, value: String)
    fun putLong(key: String, value: Long)
}
