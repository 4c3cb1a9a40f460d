/*
 * Turns the item editor's state holders into one saved Item and then applies photo changes. invoke
 * copies the original item with the current form values, so fields not edited here keep their old
 * values. It saves the copy through App.repo and uses the returned id for the photo calls.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.cyretix.pos.App
import com.cyretix.pos.data.Item
import com.cyretix.pos.ui.Photos

internal class SaveItemAction(
    private val mg: SnapshotStateList<Long>,
    private val item: Item,
    private val name: MutableState<String>,
    private val cat: MutableState<Long?>,
    private val price: MutableState<Long>,
    private val priceTa: MutableState<Long>,
    private val priceDl: MutableState<Long>,
    private val cost: MutableState<Long>,
    private val barcode: MutableState<String>,
    private val sort: MutableState<String>,
    private val printer: MutableState<Long?>,
    private val ask: MutableState<Boolean>,
    private val disc: MutableState<Boolean>,
    private val active: MutableState<Boolean>,
    private val soldOut: MutableState<Boolean>,
    private val newPhoto: MutableState<ByteArray?>,
    private val removePhoto: MutableState<Boolean>,
) : suspend () -> Unit {
    override suspend fun invoke() {
        // Name and barcode are trimmed. sort falls back to 0 when the text is not a plain integer,
        // as with "abc" or " 5" with its leading space. mg.toList() copies the modifier group ids
        // out of the snapshot list.
        val id =
            App.repo.saveItem(
                item.copy(
                    categoryId = cat.value,
                    name = name.value.trim(),
                    price = price.value,
                    priceTakeaway = priceTa.value,
                    priceDelivery = priceDl.value,
                    cost = cost.value,
                    barcode = barcode.value.trim(),
                    sort = sort.value.toIntOrNull() ?: 0,
                    modifierGroups = mg.toList(),
                    askPrice = ask.value,
                    discountable = disc.value,
                    printerId = printer.value,
                    active = active.value,
                    soldOut = soldOut.value,
                ),
            )
        newPhoto.value?.let { Photos.save(id, it) }
        // Runs after the photo save above, so when both are set, Photos.delete is the last photo
        // call for this id.
        if (removePhoto.value) Photos.delete(id)
    }
}
