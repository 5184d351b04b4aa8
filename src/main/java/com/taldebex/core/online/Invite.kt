package com.taldebex.core.online

/** The confirm-join card: who knocks, and where. */
data class Invite(
    /** The wire id — to dismiss. */
    val id: Long,
    val from: String,
    val name: String,
    val icon: Int,
    val room: String,
    val set: String,
    val atMs: Long,
)
