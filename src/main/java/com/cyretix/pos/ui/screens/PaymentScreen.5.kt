package com.cyretix.pos.ui.screens

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.snapshots.SnapshotStateList

import com.cyretix.pos.App
import com.cyretix.pos.data.Company
import com.cyretix.pos.data.Customer
import com.cyretix.pos.data.Order
import com.cyretix.pos.data.PaymentMethod
import com.cyretix.pos.data.Repo
import com.cyretix.pos.print.PrintService

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

private fun payOrder(repo: Repo, orderId: Long, tenders: List<Repo.Tender>): Order {
    tenders.forEach { t ->
        when (t.method.type) {
            2 -> repo.applyDeposit((t.amount / App.REPO!!.depositRate).toInt())
            3 -> {
                // Point tenders must be a whole multiple of pointValue; with pointValue 100, 2500
                // redeems 25 points, while 2550 throws before completeOrder is reached.
                if (t.amount % App.REPO!!.pointValue != 0L) error("Poin harus dibulatkan")
                repo.applyPoints((t.amount / App.REPO!!.pointValue).toInt())
            }
        }
    }
    return repo.completeOrder(orderId, tenders)
}

private fun key(input: MutableState<String>, k: String) {
    // Leading zeros are dropped and input is capped at 11 digits, so a lone "0" leaves it empty.
    input.value = when (k) {
        "⌫" -> input.value.dropLast(1)
        "C" -> ""
        else -> (input.value + k).trimStart('0').take(11)
    }
}

// Remaining deposit (type 2) or point value (type 3) after the tenders already added; null means unlimited.
private fun limitFor(tenders: SnapshotStateList<Repo.Tender>, pointValue: Long, customerState: State<Customer?>, m: PaymentMethod): Long? = when (m.type) {
    2 -> (customerState.value?.deposit ?: 0L) - tenders.filter { x -> x.method.type == 2 }.sumOf { x -> x.amount }
    3 -> (customerState.value?.points ?: 0L) * pointValue - tenders.filter { x -> x.method.type == 3 }.sumOf { x -> x.amount }
    else -> null
}

private fun finish(scope: CoroutineScope, busy: MutableState<Boolean>, repo: Repo, orderId: Long, tenders: SnapshotStateList<Repo.Tender>, co: Company, finished: MutableState<Order?>) {
    // Blocks a second submission while a payment is still running.
    if (busy.value) return
    busy.value = true
    scope.launch {
        val r = runCatching { withContext(Dispatchers.IO) { payOrder(repo, orderId, tenders) } }
        busy.value = false
        r.onFailure { App.toast(scope, "Gagal: ${it.message}") }
        val f = r.getOrNull() ?: return@launch
        App.bump()
        finished.value = f
        // Any cash tender, or a method flagged openDrawer, opens the drawer; with auto-print on,
        // the receipt print opens it.
        val drawer = tenders.any { t -> t.method.type == 0 || t.method.openDrawer }
        if (!co.autoPrintReceipt) { if (drawer) PrintService.openDrawer(repo); return@launch }
        PrintService.receipt(repo, f.id, openDrawer = drawer)?.let { App.toast(scope, it) }
    }
}

private fun addTender(
    remaining: Long, scope: CoroutineScope, tenders: SnapshotStateList<Repo.Tender>, o: Order,
    busy: MutableState<Boolean>, repo: Repo, orderId: Long, co: Company, finished: MutableState<Order?>,
    pointValue: Long, customer: State<Customer?>, input: MutableState<String>,
    m: PaymentMethod, amount: Long,
) {
    if (amount <= 0) return
    // When nothing remains, another tap submits the order instead of adding a tender.
    if (remaining <= 0) { finish(scope, busy, repo, orderId, tenders, co, finished); return }
    val limit = limitFor(tenders, pointValue, customer, m)
    if (limit != null && limit <= 0L) {
        App.toast(scope, if (customer.value == null) "Pasang pelanggan/member dulu" else "Saldo ${m.name} tidak cukup")
        return
    }
    if (m.type != 0 && amount > remaining) {
        // Only cash may exceed the remaining amount; other methods are capped at what is due.
        App.toast(scope, "${m.name} tidak boleh melebihi sisa tagihan")
        return
    }
    // The applied amount is the smallest of the typed amount, remaining and balance limit; cash
    // keeps the typed amount too, so 50000 against 30000 remaining stores 30000 applied and 50000
    // tendered.
    val apply = minOf(amount, minOf(remaining, limit ?: Long.MAX_VALUE))
    tenders.add(Repo.Tender(m, apply, if (m.type == 0) amount else apply))
    input.value = ""
    val tendered = tenders.sumOf { it.amount }
    if (o.total - tendered <= 0L) finish(scope, busy, repo, orderId, tenders, co, finished)
}
