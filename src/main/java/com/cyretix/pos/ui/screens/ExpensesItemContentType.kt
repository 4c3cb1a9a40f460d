/*
 * Turns an item content-type function into an index-based one by applying it to items[index].
 */
package com.cyretix.pos.ui.screens

class ExpensesItemContentType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) : (Int) -> Any? { override fun invoke(index: Int) = contentType(items[index]) }
