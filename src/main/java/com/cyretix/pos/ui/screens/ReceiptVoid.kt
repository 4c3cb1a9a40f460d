/*
 * Voids an order by id, recording the reason and the current App.staff.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App

class ReceiptVoid(private val id: Long, private val reason: String)
{

    suspend fun run()
    {
        App.repo.voidOrder(id, reason, App.staff)
    }

}
