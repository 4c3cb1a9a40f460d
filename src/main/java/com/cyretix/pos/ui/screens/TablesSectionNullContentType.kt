package com.cyretix.pos.ui.screens

/** contentType bawaan: selalu null. */
internal object TablesSectionNullContentType: (Any?) -> Nothing? {
    /**
     * Every item gets the same null content type, so none are grouped.
     */
    override fun invoke(item: Any?): Nothing? = null
}
