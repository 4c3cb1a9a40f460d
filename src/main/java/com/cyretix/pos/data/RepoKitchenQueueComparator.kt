package com.cyretix.pos.data

/** Antrian dapur: urut waktu order pertama. */
class RepoKitchenQueueComparator : Comparator<Repo.KitchenTicket> {
    /**
     * minOf throws on a ticket with no items; the earliest item createdAt sorts first.
     */
    override fun compare(a:Repo.KitchenTicket,b:Repo.KitchenTicket):Int =
        compareValues(a.items.minOf{i->i.createdAt}, b.items.minOf{i->i.createdAt})
}
