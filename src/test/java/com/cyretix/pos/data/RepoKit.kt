/*
 * Test helpers that open a seeded Repo in a given directory and wrap its lookups and its order,
 * tender and cash-payment calls with the defaults the tests share.
 */
package com.cyretix.pos.data

import com.cyretix.pos.desktop.JdbcSqlDb
import java.io.File

/** A seeded shop in a fresh SQLite file, opened the way the program opens it. */
internal fun openRepo(dir: File) = Repo(JdbcSqlDb(File(dir, "rypos.db")))

/**
 * Takes the first menu item with exactly this name and throws if there is none.
 */
internal fun Repo.menu(name: String) = items().first { it.name == name }

/**
 * single() throws unless the name query finds exactly one ingredient.
 */
internal fun Repo.stock(name: String) = ingredients(name).single()

internal fun Repo.newOrder(type: OrderType, vararg lines: Pair<String, Int>): Long {
    // Only dine-in orders get a table, the first one listed; every order is made by staff "Kasir".
    val id = createOrder(type, if (type == OrderType.DINE_IN) tables().first() else null, 1, "Kasir")
    lines.forEach { (n, q) -> addItem(id, menu(n), emptyList(), q, "", null, "Kasir") }
    return id
}

/**
 * Uses the first payment method of the given type; tendered defaults to the amount, so no change
 * is due.
 */
internal fun Repo.tender(type: Int, amount: Long, tendered: Long = amount) =
    Repo.Tender(paymentMethods().first { it.type == type }, amount, tendered)

/**
 * Pays the order's current total in one type-0 tender, which the report lists as Tunai.
 */
internal fun Repo.payCash(orderId: Long) = pay(orderId, listOf(tender(0, order(orderId)!!.total)), "Kasir")
