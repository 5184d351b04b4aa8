package com.taldebex

/**
 * Sends a room invite with `code` to `friend`; returns the failure, if any.
 */
internal class InviteFriendError(
    private val activity: GameActivity,
    private val friend: RoomFriend,
    private val code: String,
) {
    /**
     * Null means the invite returned normally; anything thrown is returned, not rethrown.
     */
    operator fun invoke(): Throwable? =
        runCatching { Online.friends(activity).invite(friend.id, code) }.exceptionOrNull()
}
