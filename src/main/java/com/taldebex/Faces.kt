package com.taldebex

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.asImageBitmap
import com.taldebex.core.Roster
import java.io.File
import java.io.FileOutputStream

/**
 * The character portraits, stored as PNG files per game and loaded back on creation.
 *
 * [byName] is keyed by character name, for drawing; the raw pixels are keyed by character id.
 */
class Faces(context: Context, gameId: String, private val roster: Roster?) {

    private val dir = File(context.filesDir, "faces/$gameId")

    val byName = mutableStateMapOf<String, ImageBitmap>()

    // ImageBitmap does not expose its pixels, so the bitmaps and the raw ARGB are kept too.
    private val bitmaps = HashMap<String, Bitmap>()
    private val pixels = HashMap<String, IntArray>()

    /**
     * File names are character ids, as written by save.
     */
    init {
        // Load the faces saved by earlier runs.
        dir.listFiles { f -> f.name.endsWith(".png") }?.forEach { f ->
            BitmapFactory.decodeFile(f.path)?.let { put(f.name.removeSuffix(".png"), it) }
        }
    }

    /**
     * Whether a face is already held for this character. An id the roster does not know counts as
     * held.
     */
    fun has(id: String) = nameOf(id)?.let { it in bitmaps } ?: true

    /** The face for a character by name, for drawing. */
    fun bitmap(name: String): Bitmap? = bitmaps[name]

    fun knows(id: String) = nameOf(id) != null

    /** A character's face as raw ARGB pixels, or null if none is held. */
    fun pixels(id: String): IntArray? = pixels[id]

    /**
     * The live map, so callers see later saves.
     */
    fun allPixels(): Map<String, IntArray> = pixels

    /**
     * Stores a face and writes it through to disk so it is still there next launch.
     */
    fun save(id: String, argb: IntArray, w: Int, h: Int) {
        // argb needs at least w*h entries, or this throws.
        val bitmap = Bitmap.createBitmap(argb, w, h, Bitmap.Config.ARGB_8888)
        put(id, bitmap)
        // Write failures are ignored; the face stays in memory for this run.
        runCatching {
            dir.mkdirs()
            FileOutputStream(File(dir, "$id.png")).use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        }
    }

    private fun nameOf(id: String) = roster?.character(id)?.name

    private fun put(id: String, bitmap: Bitmap) {
        // Ids the roster does not know are not held, though save still writes their file.
        val name = nameOf(id) ?: return
        // One int per pixel, e.g. 64x64 gives 4096.
        val arr = IntArray(bitmap.width * bitmap.height)
        bitmap.getPixels(arr, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)
        pixels[id] = arr
        bitmaps[name] = bitmap
        byName[name] = bitmap.asImageBitmap()
    }
}
