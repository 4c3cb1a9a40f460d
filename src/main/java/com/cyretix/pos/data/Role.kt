/*
 * Four staff roles, each carrying the label shown for it.
 */
package com.cyretix.pos.data

enum class Role(val label: String) { OWNER("Owner"), KASIR("Kasir"), PELAYAN("Pelayan"), DAPUR("Dapur") }
