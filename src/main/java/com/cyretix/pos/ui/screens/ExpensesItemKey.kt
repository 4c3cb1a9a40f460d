package com.cyretix.pos.ui.screens

/**
 * Maps a position to its item's key; index must lie within items.
 */
class ExpensesItemKey(private val key: (Any?) -> Any, private val items: List<Any?>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
