/*
 * Holds the discount scope as one int state, with 0 for an order-wide discount chosen by the
 * cashier and 1 for scheduled discounts on specific menu items.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState

import com.cyretix.pos.App
import com.cyretix.pos.license.Feature
import com.cyretix.pos.ui.Choice

internal class DiscountScopeChoiceRow(
    private val discountScope: MutableIntState,
) {
    @Composable
    operator fun invoke(
        choiceRow: RowScope,
    ) {
        Choice("Order (dipilih kasir)", discountScope.intValue == 0, {
            discountScope.intValue = 0
        })
        // The scheduled option appears only when App.has(Feature.PROMO) is true; without it, a
        // stored 1 is kept but neither option shows as selected.
        if (App.has(Feature.PROMO)) {
            Choice(
                "Menu tertentu, otomatis terjadwal",
                discountScope.intValue == 1,
                { discountScope.intValue = 1 },
            )
        }
    }
}
