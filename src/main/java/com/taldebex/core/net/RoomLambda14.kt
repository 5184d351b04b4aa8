package com.taldebex.core.net

import kotlin.jvm.internal.Ref

/**
 * Holds the arguments for room.lambda14, so the call runs only when invoked.
 */
class RoomLambda14(val room: Room, val member: Member, val text: String, val count: Ref.IntRef, val result: Ref.ObjectRef<*>, val flag: Boolean) : () -> Any? {
    override fun invoke(): Any? = room.lambda14(member, text, count, result, flag)
}
