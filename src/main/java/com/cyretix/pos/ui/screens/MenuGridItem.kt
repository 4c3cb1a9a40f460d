/*
 * Renders one menu grid cell: the item at index is paired with its category's color, its price for
 * the order's type and its current quantity, then passed to MenuTile with remembered tap and price
 * callbacks.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.lazy.grid.LazyGridItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember

import com.cyretix.pos.data.Category
import com.cyretix.pos.data.Item
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.Repo
import com.cyretix.pos.ui.C

import kotlinx.coroutines.CoroutineScope

@Composable
internal fun LazyGridItemScope.MenuGridItem(
    items: List<Item>,
    cats: List<Category>,
    order: Order,
    qtyByItem: Map<Long, Int>,
    coroutineScope: CoroutineScope,
    repo: Repo,
    orderId: Long,
    modItem: MutableState<Item?>,
    pricePrompt: MutableState<Item?>,
    index: Int
) {
    val i = items[index]
    val cat = cats.firstOrNull { it.id == i.categoryId }
    // Items with no matching category in cats fall back to white.
    val color = C.hex(cat?.color ?: "#FFFFFF")
    val price = i.priceFor(order.type)
    // Items absent from qtyByItem show a quantity of zero.
    val qty = qtyByItem[i.id] ?: 0
    // Rebuilt only when a key changes; the two dialog states are not keys.
    val onTap = remember(coroutineScope, repo, orderId, i) { tapItemAction(i, coroutineScope, modItem, pricePrompt, repo, orderId) }
    val onPrice = remember(coroutineScope, i, repo) { priceAction(coroutineScope, i, repo) }
    MenuTile(i, price, color, qty, onTap, onPrice)
}
