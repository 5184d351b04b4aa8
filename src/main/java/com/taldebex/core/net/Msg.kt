/*
 * Names each message type with one byte; the two groups together use every value from 1 to 25
 * exactly once.
 */
package com.taldebex.core.net

/** Message-type bytes. */
object Msg {
    const val HELLO: Byte = 1
    const val WELCOME: Byte = 2
    const val STATE: Byte = 3
    const val READY: Byte = 4
    const val BYE: Byte = 5
    const val PAUSE: Byte = 6
    const val RESUME: Byte = 7
    /**
     * Numbering jumps from 7 to 18 here; the values 8 to 17 are taken by the group below.
     */
    const val REWATCH: Byte = 18
    const val ROSTER: Byte = 19
    const val STAND: Byte = 20
    const val MOVED: Byte = 21
    const val TAKEN: Byte = 22
    const val LOAD: Byte = 23
    const val CHAT: Byte = 24
    const val VOICE: Byte = 25

    const val REMATCH: Byte = 8
    const val SEATING: Byte = 9
    const val TAKEOVER: Byte = 10
    const val START_STATE: Byte = 11
    const val RESYNC: Byte = 12
    const val SIT: Byte = 13
    const val NEWS: Byte = 14
    const val WATCH: Byte = 15
    const val INPUTS: Byte = 16
    const val PING: Byte = 17
}
