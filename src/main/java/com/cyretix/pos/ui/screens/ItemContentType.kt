/*
 * Gives the content type for an index by applying contentType to that list element.
 */
package com.cyretix.pos.ui.screens

private class ItemContentType(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
