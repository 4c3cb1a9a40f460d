/*
 * Index-to-key adapter that reads items[index] and returns the key function's result.
 */
package com.cyretix.pos.ui.screens

class ReceiptsKeyAt<T>(private val key: (T) -> Any, private val items: List<T>) : (Int) -> Any
{

    override fun invoke(index: Int): Any = key(items[index])

}
