package com.cyretix.pos.ui.screens

/** Khóa của phần tử theo chỉ số trong danh sách.*/
internal class TablesSectionItemKey<T>(
    private val key: (T) -> Any,
    private val all: List<T>
): (Int) -> Any {
    /**
     * Index must lie within all; the grid rejects duplicate keys.
     */
    override fun invoke(index: Int): Any = key(all[index])
}
