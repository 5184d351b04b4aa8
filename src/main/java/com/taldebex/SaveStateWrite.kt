/*
 * Writes the given bytes to stateFile, replacing whatever it held before.
 */
package com.taldebex

import kotlin.io.writeBytes

internal suspend fun GameActivity.writeStateFile(data: ByteArray) {
    stateFile.writeBytes(data)
}
