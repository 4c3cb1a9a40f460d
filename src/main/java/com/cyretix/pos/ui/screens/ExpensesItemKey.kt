/*
 * Turns an item key function into an index-based one by applying it to items[index].
 */
package com.cyretix.pos.ui.screens

class ExpensesItemKey<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any { override fun invoke(index: Int) = key(items[index]) }
