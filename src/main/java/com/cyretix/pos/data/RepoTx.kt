/*
 * Wraps a block so that running it returns the block's result unchanged.
 */
package com.cyretix.pos.data

class RepoTx(private val block: () -> Any?) : () -> Any? {
    override fun invoke(): Any? {
        return block()
    }
}
