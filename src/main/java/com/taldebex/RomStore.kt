package com.taldebex

import android.content.Context
import android.net.Uri
import com.taldebex.core.Game
import com.taldebex.core.RomCheck
import com.taldebex.core.ZipItem
import com.taldebex.core.checkRom
import com.taldebex.core.gameForSet
import com.taldebex.core.installedSet
import com.taldebex.core.repackCps3
import com.taldebex.core.romFingerprint
import com.taldebex.core.romSet
import com.taldebex.core.setName
import java.io.File
import java.io.FileOutputStream
import java.util.zip.ZipException
import java.util.zip.ZipFile

class RomStore(private val context: Context) {
    private companion object {
        /**
         * Shared by every RomStore in the process, so the ".part" sweep runs at most once; it is
         * read and written only under the companion lock.
         */
        var cleaned = false
    }

    val dir = File(context.filesDir, "roms").apply { mkdirs() }

    init {
        // Leftover temp files from earlier runs are removed once per process.
        synchronized(Companion) {
            if (!cleaned) {
                cleaned = true
                dir.listFiles()?.filter { it.name.endsWith(".part") }?.forEach { it.delete() }
            }
        }
    }

    fun file(name: String): File = File(dir, name)
    /**
     * A zero-length file counts as absent.
     */
    fun has(name: String): Boolean = file(name).let { it.isFile && it.length() > 0 }
    fun zips(): List<String> =
        dir.listFiles()?.filter { it.isFile && it.name.endsWith(".zip") && it.length() > 0 }
            ?.map { setName(it.name) } ?: emptyList()
    fun setFor(game: Game): String? = installedSet(game, zips())

    /**
     * Temp files live inside dir so the later renameTo stays on one filesystem, and the ".part"
     * suffix lets the startup sweep find them.
     */
    fun partFile(label: String): File = File.createTempFile("$label-", ".part", dir)

    // Copies a picked file into the store and validates it, discarding anything that isn't a usable rom. Throws
    // with a user-facing message; the file is always gone afterwards on rejection.
    fun import(uri: Uri): RomCheck {
        val tmp = partFile("import")
        try {
            context.contentResolver.openInputStream(uri).use { input ->
                requireNotNull(input) { "Can't read the picked file" }
                FileOutputStream(tmp).use { input.copyTo(it) }
            }
        } catch (e: Exception) {
            tmp.delete()
            throw e
        }
        return add(tmp)
    }

    // Validates a temp file and installs it, discarding the temp file whatever the outcome.
    fun add(tmp: File): RomCheck = try {
        checkAndStore(tmp)
    } finally {
        tmp.delete()
    }

    // Our stored copy of a set's listing, or null if it is missing or unreadable.
    internal fun existing(set: String): List<ZipItem>? {
        val zip = file("$set.zip")
        if (!zip.isFile) return null
        // Any read failure, including a corrupt zip, is treated like a missing set.
        return try { items(zip) } catch (e: Throwable) { null }
    }

    private fun checkAndStore(tmp: File): RomCheck {
        var check = try {
            checkRom(items(tmp), ::existing)
        } catch (e: ZipException) {
            // A ZipException while listing means the file is not a zip at all, so it becomes a
            // user-facing message.
            tmp.delete()
            throw IllegalArgumentException("That file isn't a zip")
        }
        // A zip that doesn't check as-is gets a CPS3 repack attempt and is checked again if that succeeds.
        if (check !is RomCheck.Game && check != RomCheck.Bios) {
            val repacked = partFile("repack")
            try {
                // Any repack failure, thrown or returned, leaves the original check result in
                // place.
                val ok = runCatching { repackCps3(tmp, repacked) }.getOrDefault(false)
                if (ok) {
                    // tmp is removed first so the rename onto it can succeed.
                    tmp.delete()
                    if (!repacked.renameTo(tmp)) throw IllegalStateException("Couldn't save the converted zip")
                    check = checkRom(items(tmp), ::existing)
                }
            } finally {
                repacked.delete()
            }
        }
        when (check) {
            is RomCheck.Game -> {
                val set = check.set
                moveIn(tmp, "${set.name}.zip")
                val game = gameForSet(set.name)
                // Listed after moveIn, so the new set is among the kept sets and its parent ends
                // up in parents.
                val kept = zips()
                // Other sets of the same game are dropped, unless they are this set's parent or another set's parent.
                val parents = kept.mapNotNull { s -> romSet(s)?.parent }.toSet()
                kept.filter {
                    it != set.name && it != set.parent && it !in parents && gameForSet(it) == game
                }.forEach { file("$it.zip").delete() }
            }
            RomCheck.Bios -> moveIn(tmp, "neogeo.zip")
            else -> {}
        }
        return check
    }

    private fun moveIn(tmp: File, name: String) {
        // The old copy is deleted first because renameTo can fail when the target exists.
        file(name).delete()
        if (!tmp.renameTo(file(name))) throw IllegalStateException("Couldn't save $name")
    }

    fun fingerprint(name: String): Long? {
        val zip = file(name)
        if (!zip.isFile) return null
        return try { romFingerprint(items(zip)) } catch (e: Throwable) { null }
    }

    private fun items(zip: File): List<ZipItem> = ZipFile(zip).use { zf ->
        zf.entries().asSequence()
            .filterNot { it.isDirectory }
            .map { ZipItem(it.name, it.size, it.crc) }
            .toList()
    }

    fun remove(name: String) {
        file(name).delete()
    }
}
