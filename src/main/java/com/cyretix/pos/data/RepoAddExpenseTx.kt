/*
 * Records an expense and, when it is drawn from the drawer during an open shift, logs a matching
 * OUT cash move for that shift.
 */
package com.cyretix.pos.data

class RepoAddExpenseTx(private val fromDrawer: Boolean, private val repo: Repo, private val category: String, private val name: String, private val amount: Long, private val staff: String, private val note: String) : () -> Any? {
    override fun invoke(): Any? {
        val s=if(fromDrawer) repo.currentShift() else null
        repo.db.insert("expense", cv("category" to category,"name" to name,"amount" to amount,"at" to repo.now(),"staff" to staff,"note" to note,"from_drawer" to (s!=null),"shift_id" to s?.id))
        // Returns Unit only when a cash move was logged, otherwise null.
        if(s!=null) { repo.addCashMoveRaw(s.id,"OUT",amount,"Pengeluaran: $name",staff); return Unit }
        return null
}}
