/*
 * Adapts a per-item span function to the index-based form a lazy grid calls, by looking up each
 * index in the held list.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.GridItemSpan
import androidx.compose.foundation.lazy.grid.LazyGridItemSpanScope

/** Span elemen pada indeks tertentu dalam daftar. */
internal class TablesSectionItemSpan<T>(
    private val span: (LazyGridItemSpanScope, T) -> GridItemSpan,
    private val all: List<T>
) : (LazyGridItemSpanScope, Int) -> GridItemSpan {
    override fun invoke(scope: LazyGridItemSpanScope, index: Int): GridItemSpan =
        span(scope, all[index])
}
