package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.OrderType

/** Buat order cepat; untuk TAKEAWAY nama tamu disimpan bila ada. */
internal fun quickSectionCreateOrder(type: OrderType, name: String) : Long {
    // Only TAB passes the name on creation; TAKEAWAY sets a non-blank name afterwards as the guest
    // name.
    val id = App.repo.createOrder(type, null, 1, App.staff,
        if (type == OrderType.TAB) name else "")

    if (type == OrderType.TAKEAWAY && name.isNotBlank())
        App.repo.updateOrderInfo(id, name = name)

    return id
}
