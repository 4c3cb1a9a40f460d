/*
 * Maps a grid index to the content type of the item at that index.
 */
package com.cyretix.pos.ui.screens

internal class TablesSectionItemType(private val contentType: (Any?) -> Any?, private val items: List<Any?>) :
        (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
