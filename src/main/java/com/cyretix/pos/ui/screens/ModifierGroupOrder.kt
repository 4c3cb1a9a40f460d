package com.cyretix.pos.ui.screens

import com.cyretix.pos.data.Item
import com.cyretix.pos.data.ModifierGroup

/**
 * Orders modifier groups by their position in the item's modifierGroups list.
 */
class ModifierGroupOrder(private val item: Item) : Comparator<ModifierGroup> {
    /**
     * Groups not in modifierGroups get index -1, so they sort before every listed group.
     */
    override fun compare(a: ModifierGroup, b: ModifierGroup): Int =
        compareValues(item.modifierGroups.indexOf(a.id), item.modifierGroups.indexOf(b.id))
}
