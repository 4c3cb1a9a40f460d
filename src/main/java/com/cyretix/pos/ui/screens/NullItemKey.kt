package com.cyretix.pos.ui.screens

import kotlin.jvm.functions.Function1
import kotlin.jvm.internal.Lambda

/**
 * Maps every item to null, whatever its argument.
 */
internal object NullItemKey : Lambda<Any?>(1), Function1<Any?, Any?> {
    override fun invoke(it: Any?): Any? = null
}
