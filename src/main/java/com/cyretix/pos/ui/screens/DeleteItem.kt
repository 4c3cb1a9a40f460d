/*
 * Deletes an item's record, then its photos, both by item id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.Item
import com.cyretix.pos.ui.Photos

suspend fun deleteItem(i: Item) {
    App.repo.deleteItem(i.id)
    Photos.delete(i.id)
}
