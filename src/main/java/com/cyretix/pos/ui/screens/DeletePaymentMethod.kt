/*
 * Deletes the given payment method from the repository by its id.
 */
package com.cyretix.pos.ui.screens

import com.cyretix.pos.App
import com.cyretix.pos.data.PaymentMethod

internal suspend fun deletePaymentMethod(m: PaymentMethod) {
    App.repo.deletePaymentMethod(m.id)
}
