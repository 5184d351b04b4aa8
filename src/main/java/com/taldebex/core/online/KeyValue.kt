package com.taldebex.core.online

/** A small string key-value store. */
interface KeyValue {
    /**
     * Null when nothing has been put under [key].
     */
    fun get(key: String): String?
    /** A null [value] removes [key]. */
    fun put(key: String, value: String?)
}
