package com.cyretix.pos.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Looks up the item at an index and returns its key. The index must be within items.
 */
private class ItemKeyOf(
    private val key: Function1<Any?, Any?>,
    private val items: List<Any?>
) : Lambda<Any?>(1), Function1<Int, Any?> {
    override fun invoke(index: Int): Any? = key.invoke(items[index])
}
