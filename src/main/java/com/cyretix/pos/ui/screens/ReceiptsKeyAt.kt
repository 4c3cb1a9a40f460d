package com.cyretix.pos.ui.screens

/**
 * Maps a list index to the key of the item there; bad indexes throw.
 */
class ReceiptsKeyAt(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any
{

    override fun invoke(index: Int): Any = key(items[index])

}
