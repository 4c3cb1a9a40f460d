/*
 * Maps a grid index to its item's key through the given list.
 */
package com.cyretix.pos.ui.screens

class MenuGridKeyLambda<T>(
    private val key: (T) -> Any,
    private val items: List<T>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
