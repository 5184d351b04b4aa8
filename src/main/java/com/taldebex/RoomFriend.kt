/*
 * Immutable value holding a friend's id, name, icon, status and invited flag, which defaults to
 * false.
 */
package com.taldebex

data class RoomFriend(val id: String, val name: String, val icon: Int, val status: String, val invited: Boolean = false)
