package com.taldebex

import android.content.Context
import android.graphics.BitmapFactory
import android.util.LruCache
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap

/** A size-aware cache for the decoded character pictures. Files are decoded on demand and kept in an LRU
 * (24 MB, sized by actual bitmap bytes). */
internal object GameArt {
    private val cache = object : LruCache<String, ImageBitmap>(24 * 1024 * 1024) {
        // Counts 4 bytes per pixel, so a 512×512 picture weighs 1 MB and about 24 fit.
        override fun sizeOf(key: String, value: ImageBitmap) = value.width * value.height * 4
    }

    /** The bitmap if it is already in memory, else null. Never decodes. */
    fun cached(file: String): ImageBitmap? = cache[file]

    /** Decode `art/<file>` and cache it, or answer from the cache if it is there. Null if it cannot be read or
     * decoded. */
    fun load(context: Context, file: String): ImageBitmap? {
        cache[file]?.let { return it }
        // A failed open or a null decode gives null and caches nothing, so the next call tries
        // again.
        val bmp = runCatching { context.assets.open("art/$file").use(BitmapFactory::decodeStream) }
            .getOrNull()?.asImageBitmap() ?: return null
        cache.put(file, bmp)
        return bmp
    }
}
