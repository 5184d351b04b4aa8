package com.taldebex

import java.io.File

/**
 * Reads the saved state bytes from `file`.
 */
internal class LoadAloneFileBytes(private val file: File) {
    /**
     * Loads the whole file into memory and throws if it is missing or unreadable.
     */
    operator fun invoke(): ByteArray = file.readBytes()
}
