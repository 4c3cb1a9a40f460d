/*
 * Writes the tax, service charge, rounding and delivery fee form state into repository settings as
 * strings, one key per field, when invoked.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App

internal class SaveTaxSettingsAction(
    private val taxName: MutableState<String>,
    private val taxRate: MutableState<String>,
    private val included: MutableState<Boolean>,
    private val service: MutableState<String>,
    private val dineOnly: MutableState<Boolean>,
    private val unit: MutableState<String>,
    private val mode: MutableState<String>,
    private val fee: MutableState<Long>
) : suspend () -> Unit {
    override suspend fun invoke() {
        with(App.repo) {
            setSetting("tax_name", taxName.value.trim())
            // Decimal commas become dots and a blank field is stored as "0", so "7,5" saves as
            // "7.5".
            setSetting("tax_rate", taxRate.value.replace(',', '.').trim().ifBlank { "0" })
            // Booleans are stored as "1" or "0".
            setSetting("tax_included", if (included.value) "1" else "0")
            setSetting("service_rate", service.value.replace(',', '.').trim().ifBlank { "0" })
            setSetting("service_dine_in_only", if (dineOnly.value) "1" else "0")
            // The rounding unit and mode are stored as given, with no trimming or default.
            setSetting("rounding_unit", unit.value)
            setSetting("rounding_mode", mode.value)
            setSetting("delivery_fee", fee.value.toString())
        }
    }
}
