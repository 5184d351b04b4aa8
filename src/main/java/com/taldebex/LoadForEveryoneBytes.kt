/*
 * Reads the activity's state file, giving null instead of throwing when reading fails.
 */
package com.taldebex

internal class LoadForEveryoneBytes(private val activity: GameActivity) {
    operator fun invoke(): ByteArray? = runCatching { activity.stateFile.readBytes() }.getOrNull()
}
