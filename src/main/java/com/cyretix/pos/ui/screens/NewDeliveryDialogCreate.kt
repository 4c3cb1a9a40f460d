/*
 * Saves the dialog's trimmed fields as a customer off the main thread, reads that record back by
 * id and passes it to onCreate.
 */
package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import com.cyretix.pos.App
import com.cyretix.pos.data.Customer
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Simpan pelanggan (perbarui yang sudah dikenal atau buat baru) di IO, lalu serahkan lewat onCreate. */
internal suspend fun newDeliveryDialogCreate(
    onCreate: (Customer) -> Unit,
    known: MutableState<Customer?>,
    name: MutableState<String>,
    address: MutableState<String>,
    phone: MutableState<String>
) {
    val c = withContext(Dispatchers.IO) {
        val k = known.value
        val id = if(k != null) {
            // A known customer gets only the new name and address, and the phone field is ignored.
            App.repo.saveCustomer(k.copy(name = name.value.trim(), address = address.value.trim()))
            k.id
        }
        else {
            // For a new customer, the id is the value saveCustomer returns.
            App.repo.saveCustomer(
                Customer(
                    0, name.value.trim(),
                    phone.value.trim(), address.value.trim(),
                    "", null, 0, 0, 0, 0
                )
            )
        }
        // The !! throws if the saved record cannot be read back, so onCreate is skipped.
        App.repo.customer(id)!!
    }
    onCreate(c)
}
