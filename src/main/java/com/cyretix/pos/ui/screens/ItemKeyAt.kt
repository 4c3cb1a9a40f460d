package com.cyretix.pos.ui.screens

/** Kunci item pada indeks tertentu: menerapkan [key] ke elemen [items] di indeks itu. */
private class ItemKeyAt(
    private val key: (Any?) -> Any,
    private val items: List<Any?>
) : (Int) -> Any {
    /**
     * The index must lie within items; the key function must return non-null.
     */
    override fun invoke(index: Int): Any = key(items[index])
}
