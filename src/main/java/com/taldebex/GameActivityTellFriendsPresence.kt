/*
 * Sends presence once, returning any thrown exception as a failed Result.
 */
package com.taldebex

class GameActivityTellFriendsPresence(private val activity: GameActivity, private val code: String?) { suspend operator fun invoke(): Result<Unit> = runCatching { Online.friends(activity).presence(activity.set, code) } }
