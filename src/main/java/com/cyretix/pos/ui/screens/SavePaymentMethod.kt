/*
 * Copies the edited form state onto a payment method and saves it through the repository.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState

import com.cyretix.pos.App
import com.cyretix.pos.data.PaymentMethod

internal suspend fun savePaymentMethod(m: PaymentMethod, name: MutableState<String>, type: MutableIntState, drawer: MutableState<Boolean>, active: MutableState<Boolean>, sort: MutableState<String>) {
    // The name is trimmed, but sort is not, so "abc" or " 5" parse to null and save as 0.
    App.repo.savePaymentMethod(
        m.copy(
            name = name.value.trim(), type = type.intValue, openDrawer = drawer.value, active = active.value,
            sort = sort.value.toIntOrNull() ?: 0
        )
    )
}
