package com.taldebex.core.online

/** Where rooms live. */
interface RoomServer {
    /** Create a room owned by us. */
    fun create(set: String, rom: Long, bios: Long, maxPlayers: Int, open: Boolean): String
    /**
     * A null result means no room was found for that code.
     */
    fun find(code: String): RoomInfo?
    fun join(code: String)
    fun leave(code: String)
    /** Visible rooms. */
    fun list(): List<ListedRoom>
    /** Flip a room listed/unlisted. */
    fun setOpen(code: String, open: Boolean)

    fun members(code: String): List<String>
    fun touch(code: String)

    /** Our current identity. */
    fun me(): String
}
