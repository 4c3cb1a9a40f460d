/*
 * Maps an index to key applied to items[index]; an out-of-range index throws.
 */
package com.cyretix.pos.ui.screens

class ItemKeyLambda(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override operator fun invoke(index: Int): Any = key(items[index])
}
