package com.cyretix.pos.ui.screens

/** Kunci elemen pada indeks tertentu dalam daftar. */
internal class TablesSectionItemKey<T>(
    private val key: (T) -> Any,
    private val all: List<T>
): (Int) -> Any {
    /**
     * Index must lie within all; the grid rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(all[index])
}
