package com.cyretix.pos.ui.screens

/** Kunci item pada indeks tertentu: menerapkan [key] ke elemen [items] di indeks itu. */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    /**
     * Key receives the element, not its index; an out-of-range index throws
     * IndexOutOfBoundsException.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
