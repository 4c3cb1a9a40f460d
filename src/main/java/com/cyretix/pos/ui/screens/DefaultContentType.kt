/*
 * Maps any item to null, so every item gets the same value.
 */
package com.cyretix.pos.ui.screens

object DefaultContentType : (Any?) -> Any? {
    override operator fun invoke(item: Any?): Any? {
        return null
    }
}
