/*
 * Key function that yields null for every item it is given.
 */
package com.cyretix.pos.ui.screens

internal object NullItemKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Any? = null
}
