package com.cyretix.pos.data

/** Cara menangani konflik baris. */
enum class Conflict {
    /**
     * Declaration order fixes each ordinal; reordering entries changes their ordinal values.
     */
    NONE,
    IGNORE,
    REPLACE
}
