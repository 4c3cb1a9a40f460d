package com.cyretix.pos.ui.screens

/** contentType item pada indeks tertentu: menerapkan [contentType] ke elemen [items] di indeks itu. */
private class ItemContentTypeAt(
    private val contentType: (Any?) -> Any?,
    private val items: List<Any?>,
) : (Int) -> Any? {
    /**
     * ContentType receives the element, not its index; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any? = contentType(items[index])
}
