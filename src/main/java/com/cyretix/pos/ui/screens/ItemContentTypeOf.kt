package com.cyretix.pos.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Looks up the item at an index and returns its content type. The index must be within items.
 */
private class ItemContentTypeOf(
    private val contentType: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = contentType.invoke(items[index])
}
