/*
 * Declares the friend-server calls: answering, sending and removing friend requests, blocking,
 * listing friends and invites, inviting to rooms and setting presence.
 */
package com.taldebex.core.online

/** The friend server's operations. */
interface FriendServer {
    fun answer(id: String, accept: Boolean)

    fun block(id: String)

    fun blocked(): List<Blocked>

    fun dismiss(invite: Long)

    fun invite(id: String, room: String)

    fun invites(): List<Invite>

    fun list(): List<Friend>

    fun offline()

    fun presence(set: String?, room: String?)

    fun remove(id: String)

    fun request(code: String): Asked

    fun requestById(id: String): Asked

    fun unblock(id: String)
}
