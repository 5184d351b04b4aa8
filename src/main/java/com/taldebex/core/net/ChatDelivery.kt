package com.taldebex.core.net

import kotlin.jvm.internal.Ref

/**
 * Sends the chat line [text] to [member] through [Room.sendChat] when invoked.
 */
class ChatDelivery(val room: Room, val member: Member, val text: String, val count: Ref.IntRef, val result: Ref.ObjectRef<*>, val quick: Boolean) : () -> Any? {
    override fun invoke(): Any? = room.sendChat(member, text, count, result, quick)
}
