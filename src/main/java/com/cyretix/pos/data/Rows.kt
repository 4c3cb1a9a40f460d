package com.cyretix.pos.data

/** Nama kolom + baris nilai. */
class Rows(val cols: List<String>, val data: List<Array<Any?>>)
