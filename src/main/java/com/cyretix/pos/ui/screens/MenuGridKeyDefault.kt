/*
 * Default grid key function that returns null for every item.
 */
package com.cyretix.pos.ui.screens

object MenuGridKeyDefault : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
