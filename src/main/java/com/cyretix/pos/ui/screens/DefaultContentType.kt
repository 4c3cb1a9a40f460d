package com.cyretix.pos.ui.screens

/**
 * Returns null for every item, so all items share one content type.
 */
object DefaultContentType : Function1<Any?, Any?> {
    override operator fun invoke(it: Any?): Any? {
        return null
    }
}
